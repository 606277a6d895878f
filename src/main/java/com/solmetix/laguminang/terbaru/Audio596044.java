/*
 * Runs an Android screen that lists one playlist's tracks and controls their playback through a
 * bound AudioService, while a bound AudioCacheService keeps track of downloads. onCreate either
 * builds the playlist straight from resource arrays or asks Audio596044_PlaylistManager to load or
 * expand it. PlaylistManagerReceiver then takes the result and aligns it with the service's
 * playlist. onStart binds both services and registers the local broadcast receivers, and onStop
 * unregisters them, so service references and cached views hold only between those two calls.
 * Playback commands go out as startService intents, and service broadcasts come back to move the
 * seek bar, title and play and pause buttons.
 */
package com.solmetix.laguminang.terbaru;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio596044 extends AndromoActivity implements android.view.View.OnClickListener,
        com.solmetix.laguminang.terbaru.PlaylistAdapter.OnItemClickListener, com.solmetix.laguminang.terbaru.PlaylistAdapter.OnContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the screen; isParentReachable passes it this activity and
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request codes given to requestPermissions. They are also the values held in
     * pendingRequestCode, and setRingtoneWithPermission and onRequestPermissionsResult map each
     * one to a RingtoneManager type: ringtone, notification or alarm.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the pending sound request once canWriteSettings reports the grant.
     */
    static final int PERMISSION_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog. The first is the finished track info
     * dialog; the second is the progress dialog shown while a metadata lookup task runs.
     */
    private static final int DIALOG_SHOWING_INFORMATION_ID = 2;
    private static final int DIALOG_GETTING_INFORMATION_ID = 3;

    static final int THEME_COLOR_INDEX_UNKNOWN = -1;

    /**
     * Starts as THEME_COLOR_INDEX_UNKNOWN and is filled in onCreate from AppInfo.getAppNameId. It
     * is later passed to AppInfo.getAppName when a share text needs the app name as a fallback.
     */
    int themeColorIndex = -1;

    /**
     * These two hold a sound request across the permission dialogs and the settings screen: the
     * request code and the playlist position. pendingRingtoneType holds the row position, not a
     * RingtoneManager type. -1 in either means nothing is pending, and the flows reset both once a
     * request is carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast. It is created on first use with empty text and given new text
     * on each call, so rapid messages update one toast instead of stacking up.
     */
    private Toast toast = null;

    /**
     * applyThemeColors replaces both values. primaryColor tints the playback buttons, the title,
     * the times and the "on" states of shuffle and repeat. secondaryColor tints their "off"
     * states.
     */
    private int primaryColor = -536870913; // app theme color

    private int secondaryColor = -536870913; // app theme color

    /**
     * Last background color other than -1 received in onToolbarSwatchReady; it is also painted
     * behind the music controls.
     */
    private int toolbarColor;

    // Audio service
    private AudioService audioService;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. Only this flag drops on
     * disconnect; audioService itself is nulled in onDestroy.
     */
    private boolean serviceBound = false;

    /**
     * Marks a bindService call whose connection may not have arrived yet. onStart checks it so it
     * doesn't bind twice, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindingStarted = false;

    /** Audio cache service. */
    private AudioCacheService audioCacheService;

    /**
     * True from the cache connection until onStop or a disconnect; onStart binds the cache service
     * again only while it is false.
     */
    private boolean cacheBound;

    /**
     * Switches for the context menu entries. onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting on that group.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides whether the options menu share item is forced into the action bar with an icon or
     * removed from the menu.
     */
    private boolean shareAsAction = true;

    /** The Track info view in the dialog */
    private View trackInfoView;

    /**
     * The trackInfo fields are the contents of the info dialog. showTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated activity can
     * show the same dialog. The scroll value is the description's vertical offset.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onPrepareDialog fills
     * the dialog only while it is set. When it is restored as true, onCreate loads the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being looked up. It is set before the progress dialog opens and saved as
     * a Parcelable so the lookup can restart after recreation. A finished or cancelled lookup
     * clears it.
     */
    AudioItem pendingInfoItem;

    /** The track information lookup task */
    TrackInfoTask metadataTask;

    /**
     * Compared with a stream uri by isNewBadHtml; carried through the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through Audio596044_PlaylistManager instead of straight from
     * the resource arrays. In that case onRestart reloads or re-expands it and onStop saves it.
     */
    private boolean playlistExpandable;

    /** Broadcast receiver for changes from AudioService. */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field again. A non-null field therefore means the receiver is
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager for registering for local broadcasts */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The latest cache sync run. startCacheSync starts a new one only when this is null or
     * finished, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Asks for track 0 to start once both the playlist and the service are present.
     * onServiceConnected or refreshList consumes it, whichever finds both ready.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean isRetaining;

    /** The main audio track list. */
    protected RecyclerView trackList;

    /** The main audio track list layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Menu item for progress indicator */
    private MenuItem refreshMenuItem;

    /**
     * Keeps a spinner start that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this flag set, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable, and
     * the item is removed when the flag is false.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows. After onServiceConnected adopts a matching service playlist,
     * this can be the very object the service plays from, so index and mode changes made here can
     * reach playback.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheSession trackInfoLoader;

    /**
     * These views are looked up lazily by the text setters, updatePlayPauseButtons and
     * updateSeekBar. onStop and playTrackAt null some of them so the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitleText, even when no title view exists. Several paths compare
     * it with R.string.no_track to tell a real title from the placeholder, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * Blink phase: when true, the next tick shows the current time; when false, it hides it.
     */
    private boolean timeVisibilityToggle = false;

    /**
     * Uses the looper of the thread that creates the activity, the main thread, so showTrackInfo
     * and the dialog code can post view work from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /** Track to auto-play on launch (optional) */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds. It adopts or installs the playlist, refreshes the controls,
     * and serves an auto-play request that had to wait for the binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service. get() may give null, which is why the
            // steps below still check audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Now that the service can be queried, bring the seek bar, times, title and buttons up
            // to date.
            updateSeekBar();

            // Playback of this playlist that is already paused goes back to the blinking time
            // display.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds tracks keeps its own copy when isSameAs matches,
                // and the screen and adapter switch to that object so both share one Playlist. A
                // service with a missing or empty playlist is given this screen's playlist
                // instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        playlist = servicePlaylist;
                        // Every place in this class that hands the service a playlist also resets
                        // playlistIndex to 0 in the same step.
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack row from the launch intent takes priority over pendingAutoPlay.
                // Both are cleared once a track starts, so a later reconnection doesn't start it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators show the stored preferences, because loadShuffleMode and
            // loadRepeatMode read the preferences before the playlist or the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds. It selects "audio_cache.dat" through selectCache, passes
     * this screen's own cache file name to mergeAndDeleteCache, and then runs the first sync. The
     * sync needs audioCacheService to be set, which is why it starts here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio596044_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The loader belongs to the cache service that just went away.
            trackInfoLoader = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips the current time view between visible and invisible. showCurrentTimeView
        // stops the blinking and leaves the view visible.
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                if (timeVisibilityToggle) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeVisibilityToggle = !timeVisibilityToggle;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it moves the seek bar and the time text,
     * then reposts itself on the seek bar. When isPlaying turns false the chain ends;
     * updateSeekBar restarts it, including when a Playing broadcast arrives.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 means the service has no position. The bar still gets -1, but the
                        // text shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. It takes the title, then a bracketed list of whichever
     * of album, artist and year are present, joined with ", ", then a space and the uri for remote
     * items; an item with no title gives its uri alone. Title "Song", album "Live" and artist
     * "Band" give "Song (Live, Band)" inside the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null) {

            if ((item.title != null) && (item.title.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                text = item.title;

                // The bracket opens only if at least one part exists. Each branch puts ", " only
                // between parts that are actually present, so there is never a leading or doubled
                // comma.
                if (hasAlbum || hasArtist || hasYear) {

                    text = text + " (";

                    if (hasAlbum) {

                        text = text + album;

                        if (hasArtist) {
                            text = text + ", " + artist;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {

                        if (hasArtist) {
                            text = text + artist;

                            if (hasYear) {
                                text = text + ", " + year;
                            }

                        } else {

                            if (hasYear) {
                                text = text + year;
                            }
                        }
                    }

                    text = text + ")";
                }

                // Remote items also carry their uri, so the shared text points at the stream or
                // file.
                if (item.isRemote()) {

                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }

            } else {

                // With no title, the uri stands alone, for local items too, and it isn't appended
                // a second time.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Empty text, as for a null item, stays empty so that the caller can name the app instead.
        text = text.length() == 0 ? "" : getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Sets the row at position as the requested system sound once storage write permission is
     * held, and otherwise asks for that permission. The code and position are stored first because
     * the answer arrives later in onRequestPermissionsResult, which reads the position back from
     * pendingRingtoneType.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, a confirm dialog explains first. Only its
            // OK button goes on to requestPermissions; Cancel, any other button or backing out
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio596044.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {

                // Without a rationale, the system permission dialog opens directly with the same
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {

            // The permission is already held, so act at once and clear the pending pair, since no
            // permission callback will come.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Sends Audio596044_PlaylistManager, as a started service, a request to load the playlist
     * file. The maximum age is passed in milliseconds. PlaylistManagerReceiver handles the loaded,
     * not-loaded and error broadcasts that follow.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.action.LOAD", null,
                this, Audio596044_PlaylistManager.class);

        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596044_playlist.json");

        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called when a lookup finishes or is skipped. It clears the lookup state at once, then on the
     * main thread swaps the progress dialog for the info dialog. Only title, stream status and
     * description get values; artist, album and year are blanked, so onPrepareDialog hides those
     * rows.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        metadataTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFORMATION_ID);

                    String desc = "";
                    // StreamStatus.empty() is compared by reference and marks "no stream info". Only
                    // the item title and description are shown then.
                    if (info != null && info != StreamStatus.empty()) {

                        // Lines are joined with the platform line separator. A stream's song title
                        // goes under the item title after a blank line, so "Station" and "Song"
                        // become "Station", an empty line, then "Song".
                        String property = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is numeric here, and any value other than 0 counts as online.
                        int status = R.string.metadata_status_offline;
                        if (info.online != 0) {
                            status = R.string.metadata_status_online;
                        }

                        // Status, current and unique listeners, peak, maximum and bitrate are each
                        // formatted from a string resource onto its own line.
                        desc = getString(status) + property
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + property
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + property
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + property
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh info dialog starts at the top. A saved offset matters only when a
                    // dialog is restored through onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOWING_INFORMATION_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primary color for SHUFFLE, secondary for SEQUENTIAL and any other
     * mode. The SHUFFLE branch keeps whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, then updates the
     * indicator, the PLAYLIST_MODE preference and an optional toast. The service copy is shuffled
     * only when there is no screen playlist, or when hasSameOrder says its order differs from the
     * freshly shuffled screen list. This avoids reordering a second time when both are one object.
     */
    private void setShuffleMode(final Playlist.PlaylistMode mode, final String text)
    {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                // commit writes synchronously, so the new mode is stored before the toast and
                // before any later loadShuffleMode read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, not through its playlist as shuffle does.
     * It then goes to the screen's playlist, the indicator, the REPEAT_MODE preference and an
     * optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is reported and the
     * service holds this playlist, so playback started from another screen leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        play = (play && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service maps that name to. The sync task calls it from its background thread, where the
     * File.exists disk check belongs.
     */
    private boolean cachedFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Used when canWriteSettings is false. The write-settings grant is made on a system screen,
     * not in a runtime dialog, so OK opens that screen for this package and onActivityResult picks
     * the request up again. Cancel, other buttons or backing out clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.solmetix.laguminang.terbaru"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST);
                            }
                            break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /** Copies the current playback position from the service playlist into the given playlist. */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.debugCheck();

                // If the service already holds the screen's playlist object, there is no position
                // to copy. Otherwise only a matching track list is synced; a different one makes
                // the method return early and leaves the service's playlist in place.
                if (!servicePlaylist.isSameObject((Object) playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when it points at the item the
                    // service is currently playing. Otherwise that item is searched for in the new
                    // playlist, first as the same item and then by uri. -1 leaves the new
                    // playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {

                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the two are one object, so the list shows
                // the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so the new playlist is installed in
            // every case except a mismatched track list.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared toast gets the new text.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no toolbar title color was supplied. In that case the primary color
     * comes from the toolbar theme's primary text color, or keeps its earlier value if the theme
     * attribute is missing. The secondary color is derived from the primary one with the same
     * theme, or equals it. The buttons, title and times take the primary color; shuffle and repeat
     * take the secondary.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Hands the row at position to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. The service reports back with a RINGTONE_SET or ERROR broadcast. It
     * refuses with a long toast when external storage isn't mounted, there is no playlist or item,
     * the track is live, or a ringtone is asked for without telephony.
     */
    private void setRingtone(int position, int type)
    {
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.trackType.isLive()) {

                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed without it.
                    if (!hasTelephony()) {

                        if (type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes position the current row of the screen's playlist, installs that playlist in the
     * service and sends a play intent carrying the track index. The adapter lookup only checks
     * that the row holds an item. Without a connected service, only the index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and write the
            // now-playing text for the new track.
            trackTitleView = null;

            // If not yet bound, bind with the same play intent and return; updateSeekBar then runs
            // from onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the alarm, ringtone and notification types are accepted. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so later comparisons and the saved state
     * see the last text.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A base playlist with this
     * screen's id, its class name and the saved modes goes into the manager's static slot first.
     * The intent asks the manager to save the result to the playlist file, and the EXPANDED or
     * ERROR broadcast later stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596044_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596044/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio596044_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596044_track_files);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596044_track_titles);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596044_track_descriptions);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596044_track_types);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596044_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and scrolls back
     * to the saved row. It then serves any waiting auto-play. A requested track starts only if the
     * service is stopped, or paused on a different track list, so ongoing playback of this list
     * isn't restarted.
     */
    private void refreshList()
    {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio596044));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without the service, the auto-play request stays pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {

                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when the check declined to play, so a launch row is tried only
                // once.
                autoPlayTrack = -1;
            } else {

                if (!pendingAutoPlay) {
                    return;
                }

                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * The shuffle and repeat modes live in one named preferences file. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.solmetix.laguminang.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference comes first. Because readRepeatModePreference supplies OFF as its default,
     * the playlist, service and OFF fallbacks are reached only when getSharedPreferences returns
     * null.
     */
    Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatModePreference();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as loadRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    Playlist.PlaylistMode loadShuffleMode()
    {
        Playlist.PlaylistMode mode = readShuffleModePreference();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode.
     */
    private Playlist.RepeatMode readRepeatModePreference()
    {
        SharedPreferences preferences = getAppPreferences();
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistMode readShuffleModePreference()
    {
        SharedPreferences preferences = getAppPreferences();
        return (preferences != null)
                ? Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, plus the
     * playlist's playback state and current index. restoreListPosition reads the row back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the playback state. Controls
     * and broadcasts use it so this screen ignores playback of other playlists.
     */
    boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level 23 there is no canWrite check, and true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a reported phone type of NONE blocks
     * ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner. When the menu isn't built yet, the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        boolean startLater;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Also clears any waiting start, so a menu built later doesn't show a spinner for finished
     * work.
     */
    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With this playlist
     * in the service, the bar is enabled; once the track is prepared it spans the duration and
     * restarts the one-second poll while playing. Otherwise everything resets to "0:00" and the
     * no-track title, and the list redraws. The bar is found again on every call.
     */
    void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if ((audioService != null) && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is written only when no real title is shown yet. An
                    // error text set by a broadcast therefore survives routine refreshes.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is in the service; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null)) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            showCurrentTimeView();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setLoadedPlaylist must come before
     * startService. startService only delivers the intent later, so this order holds.
     */
    void savePlaylist()
    {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.action.SAVE", null,
                this, Audio596044_PlaylistManager.class);

        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596044_playlist.json");

        Audio596044_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ends any blinking and leaves the time view visible.
     */
    void showCurrentTimeView()
    {
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id tells onContextItemSelected which action was picked, and the item id carries
     * the row. Group 6 is track info, 1 ringtone (only with telephony), 2 notification sound, 3
     * alarm and 4 share. PlaylistAdapter.addCacheAndPlayerEntries then adds its own entries for
     * the same row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            PlaylistAdapter.addCacheAndPlayerEntries(menu, position, playlist, audioCacheService, audioService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596044_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen. With the grant, the pending request resumes through
     * setRingtoneWithPermission, which may still ask for storage permission; without it the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play reinstalls the screen's playlist in the service and plays its
     * current row; pause and stop only send their action. Prev and next go to the service only
     * while it holds this playlist. Otherwise they move the screen playlist's current row and
     * redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                int index = 0;

                if (playlist != null) {
                    // Without a playlist the index stays 0; a playlist with no current row sends
                    // -1 as it is.
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", index);
                intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {

            if (isCurrentPlaylistPlaying()) {

                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else {

                if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {

                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
            Playlist.PlaylistMode mode = loadShuffleMode();

            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for each.
            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built. -1 marks items not built with a
     * row and goes to the superclass. The three sound groups check the write-settings grant first,
     * then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();

        boolean handled;

        if (position == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {

            handled = true;

            switch (menuItem.getGroupId()) {

                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {

                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {

                                String text = describeItem(item);

                                // describeItem is empty only when the item has neither title nor
                                // uri; then the app name fills in.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only opens the progress dialog; onPrepareDialog starts the lookup for
                // pendingInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingInfoItem = item;
                            showDialog(DIALOG_GETTING_INFORMATION_ID);
                        }
                    }
                }
                break;

                // Downloads a cacheable, non-live item and plays it once done. A play
                // PendingIntent for AudioService carries the row, the playlist id, the manager's
                // action prefix, the title, and a PendingIntent that reloads the playlist file. It
                // goes to the bound cache service, or in a DOWNLOAD intent with AUTOPLAY set when
                // unbound.
                case 11: {
                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if ((item != null) && item.isCacheable() && !item.trackType.isLive()) {

                            // Extras don't tell PendingIntents apart, so each download gets a new
                            // request code. Otherwise one track's play intent could be matched to
                            // an existing PendingIntent and keep that one's extras.
                            int requestCode = IdGenerator.nextId();

                            String title = item.title;

                            Intent playIntent =
                                    new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY", null,
                                            this, AudioService.class);

                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", position);

                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra(
                                    "com.solmetix.laguminang.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio596044_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TITLE", title);
                            }

                            Intent loadIntent =
                                    Audio596044_PlaylistManager.createLoadIntent(this,
                                            "Audio596044_playlist.json");

                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null) {

                                if (audioCacheService != null) {

                                    audioCacheService.downloadItem(item.uri, false, true,
                                            pendingIntent);
                                } else {

                                    Intent intent = new Intent(
                                            "com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Plain download without auto-play, through the bound cache service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if ((item != null) && item.isCacheable()
                                && !item.trackType.isLive()) {

                            if (audioCacheService == null) {

                                Intent intent = new Intent(
                                        "com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item.uri);
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {

                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; while unbound, this choice does
                // nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row, like a tap.
                case 14:
                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, and stop below, act only when the row is the service's current track of
                // this same playlist.
                case 16:

                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                    break;

                case 17:

                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                    break;

                // Rewinds to the start. For the current row, the service seeks to 0 and the cache
                // progress is reset when the cache service is bound. For another row only the
                // cache progress is reset, and only with the cache service. The list redraws only
                // when something changed.
                case 18: {

                    boolean dirty = false;

                    if ((audioService != null) && (playlist != null)) {

                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {

                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {

                                String uri = playlist.getItemUri(position);

                                audioCacheService.setItemProgress(uri, 0);
                            }

                            dirty = true;

                        } else if (audioCacheService != null) {

                            String uri = playlist.getItemUri(position);
                            audioCacheService.setItemProgress(uri, 0);
                            dirty = true;
                        }

                        if (dirty) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy through the bound cache service, or with a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            if (audioCacheService == null) {

                                Intent intent = new Intent(
                                        "com.solmetix.laguminang.terbaru.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item.uri);

                                startService(intent);
                            } else {

                                audioCacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        return handled;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and the list gets its layout
     * manager before refreshList can run. Saved state is read before the playlist load, because it
     * decides the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596044_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
             playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
             pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColorIndex == THEME_COLOR_INDEX_UNKNOWN) {
            themeColorIndex = AppInfo.getAppNameId(this);
        }

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null) {

            // Restores the dialog, lookup, title and spinner state written by onSaveInstanceState.
            // A restored pendingInfoItem marks a lookup that was cut off.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra asks for that row to start once the playlist and
            // the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new starts. Otherwise an expandable list is loaded from the saved
        // file, and a plain one is built at once from the four resource arrays.
        if (!Audio596044_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596044_track_types,
                    R.array.Audio596044_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // 86400000 milliseconds is 24 hours. A 0 max age is used while track info is shown
                // or fetched.
                long maxAge = (showingTrackInfo || isGettingTrackInfo) ? 0L : 86400000L;

                loadPlaylist(maxAge);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio596044/playlist_11";

                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this, R.array.Audio596044_track_files,
                                R.array.Audio596044_track_titles,
                                R.array.Audio596044_track_descriptions,
                                R.array.Audio596044_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playlistMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        } else {

            // After recreation the restored flags are kept. A fresh start works them out again,
            // and an expansion still running gets its spinner back.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio596044_track_types,
                        R.array.Audio596044_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio596044_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors apply until onToolbarSwatchReady passes the toolbar's title color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog is filled in
     * onPrepareDialog on every show, and removeDialog throws the progress dialog away so the next
     * show creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_SHOWING_INFORMATION_ID:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case DIALOG_GETTING_INFORMATION_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog stops the running lookup and drops the pending
                // item. When no task is running, the dialog just closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_INFORMATION_ID);
                        }
                    }
                });

                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes share or refresh when they aren't wanted. The refresh item is kept so the spinner
     * can be toggled, and a spinner requested before the menu existed starts now. The result comes
     * from the superclass's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; add items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference that onServiceDisconnected leaves
     * in place.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.PlaylistMode mode;

        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Scrolls the current row to the top of the list, or tells the user there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first, because the expanded list is bound through
                // refreshList, which scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat menu choices count as handled only when there is a playlist.
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text when a track is prepared, plus the uri of a
            // remote current item. Otherwise it describes the screen playlist's current item.
            // Empty text falls back to the app name.
            case R.id.share: {

                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {

                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        isRetaining = false;
    }

    /**
     * Runs each time a managed dialog shows. For the info dialog it fills each row's heading,
     * divider and text from the trackInfo fields, hiding all three for an empty value. For the
     * progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOWING_INFORMATION_ID) {

            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    String text = trackInfoTitle;
                    // A missing title shows the track_has_no_title text, so the title row is never
                    // left empty.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            // Posted so the saved offset is applied after the new description has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFORMATION_ID) {

            // Live streams get a stream status lookup unless isNewBadHtml rejects the uri, in
            // which case the info shows without status. Asset items are read through an asset file
            // descriptor, and other items go to LocalInfoTask. Each task is kept in metadataTask
            // so cancelling the dialog can stop it.
            final AudioItem item = pendingInfoItem;

            if (item != null) {

                if (item.trackType.isLive()) {

                    if (isNewBadHtml(item.uri)) {

                        pendingInfoItem = item;

                        Callbacks.TrackLookupListener listener = new Audio596044_TrackLookupHandler(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {

                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {

                    pendingInfoItem = item;

                    TrackInfoListener listener = new Audio596044_TrackInfoHandler(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {

                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        metadataTask = localTask;
                        localTask.execute(new String[] { item.uri });
                    }
                }
            } else {

                // With no item there is nothing to look up, so the progress dialog is removed in a
                // runnable that runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_INFORMATION_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens. Any shuffle mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {

            subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.PlaylistMode mode = loadShuffleMode();

                int itemId = R.id.shuffle_mode_off;

                if (mode != Playlist.PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A refusal or an empty result, as when the request is interrupted, sets nothing. Every code
     * ends with the pending pair cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {

            case PERMISSION_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Expandable playlists are refreshed on return to the screen. An EXPANDED status expands
     * again; SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();
            PlaylistStatus status = Audio596044_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description offset is read from the live dialog only while it shows. Otherwise no offset
     * is stored, and a restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a binding is up or pending, binds the cache
     * service, and registers each receiver not already registered. It then refreshes the controls.
     * Binding completes later, so after a fresh start this refresh finds no service and
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {

            bindingStarted = true;

            Intent intent = new Intent("com.solmetix.laguminang.terbaru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        }

        if (!cacheBound) {
            bindService(new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter =
                    new IntentFilter("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * The mirror of onStart. It saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the sync, unbinds both services and unregisters the receivers. It also
     * drops the seek bar and title views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {

            boolean busy = Audio596044_PlaylistManager.isSavingOrExpanding(this);

            if (!busy) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindingStarted) {

            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // The cache service reference is dropped here, while audioService stays set until
            // onDestroy.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A background of -1 means none was found, so only the title color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED take the playlist from the manager's
     * static slot, reapply the stored modes, sync it with the service and redraw. LOADED also
     * saves it back and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Decided against the old playlist, before it is replaced. It is true when the
                // service holds no playlist or one matching the old list, and false when there is
                // no service.
                boolean sameTracks = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {

                    sameTracks = false;
                }

                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.PlaylistMode mode = loadShuffleMode();

                Playlist loadedPlaylist = Audio596044_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    // When the old list was the service's, the service now takes the new object
                    // too, even if syncWithServicePlaylist returned early on a track mismatch.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updateSeekBar();

                    // Paused playback of this list goes back to blinking once the new list is in
                    // place.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {

                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();

            } else if ("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean sameTracks = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {

                    sameTracks = false;
                }

                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.PlaylistMode mode = loadShuffleMode();

                Playlist loadedPlaylist = Audio596044_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String text = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS");
                if (text != null) {

                    // valueOf throws if the status names no PlaylistStatus.
                    PlaylistStatus error = PlaylistStatus.valueOf(text);

                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the list and asks for a sync, which startCacheSync skips while
     * an earlier run is still going.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    /**
     * Brings the cache records of the tracks up to date, unless a run is still going.
     */
    private void startCacheSync()
    {
        if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
            syncTask = new CacheSyncTask();
            syncTask.audio = this;
            syncTask.execute();
        }
    }

    /**
     * Ignores everything while the service holds another playlist. State changes update the
     * buttons, title and time and redraw the list. Position changes move the bar, now-playing text
     * replaces the title, and errors show their message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.STATE");
                intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // A track being prepared already counts as playing for the buttons, and the
                    // time restarts at "0:00".
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        showCurrentTimeView();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;

                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        showCurrentTimeView();

                        // Stopping turns a real title into an empty line but keeps the no-track
                        // text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitleText("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.NOW_PLAYING_TEXT");

                if ((title == null) || (title.length() == 0)) {

                    title = getString(R.string.no_track);
                } else {

                    // While playback is stopped, a new now-playing text blanks the title, as the
                    // Stopped branch does, unless the no-track text is already showing.
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {

                        title = "";
                    }
                }

                setTrackTitleText(title);
            } else if ("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solmetix.laguminang.terbaru.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /** Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. The background work reads the activity's fields
         * through it.
         */
        Audio596044 audio;

        /**
         * Walks the playlist and corrects each cache record. A kept file that is gone, or on
         * disabled storage, loses its keep flag. A DOWNLOADED record gains the flag or drops to
         * NONE. QUEUED items download when auto download is on, and PLAYING or STREAMING on any
         * non-current item becomes STOPPED. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean updated = false;

            if ((audio.playlist != null) && (audio.audioCacheService != null)) {

                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {

                    boolean checkCurrentItem =
                            audio.playlist.isSameAs(audio.audioService.getPlaylist());

                    // Outside the service's playlist, checkCurrentItem is false and the
                    // current-item steps below are skipped.
                    AudioItem currentItem = checkCurrentItem
                            ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    for (
                            int i = 0, n = audio.playlist.size();
                            (i < n) && !isCancelled();
                            i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audio.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem =
                                        audio.audioCacheService.getItem(uri);

                                if (cacheItem.keep) {
                                    if (!(storageAvailable && audio.cachedFileExists(cacheItem.fileName))) {

                                        audio.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (storageAvailable && audio.cachedFileExists(cacheItem.fileName)) {

                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {

                                        audio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isCacheable() && !item.trackType.isLive()) {

                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && (!checkCurrentItem || !isCurrentItem)) {

                                    audio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current item then gets STREAMING or PLAYING while it
                            // plays, or PAUSED.
                            if (checkCurrentItem && isCurrentItem) {

                                CacheItem.CacheState newState;

                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the record keeps what the checks
                                    // above left.
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                audio.audioCacheService.setItemStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {

                    // Without the service, only keep flags and DOWNLOADED records are checked, and
                    // player states are left as they are.
                    for (
                            int i = 0, n = audio.playlist.size();
                            (i < n) && !isCancelled();
                            i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            if (audio.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem =
                                        audio.audioCacheService.getItem(uri);

                                if (cacheItem.keep) {
                                    if (storageAvailable && audio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    audio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && audio.cachedFileExists(cacheItem.fileName)) {

                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {

                                        audio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list redraws only if a record changed and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && (audio.trackList != null)) {

                RecyclerView.Adapter adapter = audio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
