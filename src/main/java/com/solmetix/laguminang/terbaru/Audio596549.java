/*
 * Shows one playlist of audio tracks with play, pause, previous and next buttons, a seek bar,
 * shuffle and repeat indicators, and per-track context actions. Playback runs in a bound
 * AudioService and caching in a bound AudioCacheService; onStart binds both and registers local
 * broadcast receivers, and onStop unbinds and unregisters them, so either service field may be
 * null at almost any moment. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio596549_PlaylistManager in a service, whose broadcasts replace the playlist
 * field and hand it to AudioService. Shuffle and repeat choices persist in shared preferences and
 * are applied to both the local and the service playlist. Track details are fetched by background
 * tasks, with managed dialog 3 as the progress indicator and dialog 2 showing the result.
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

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio596549 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnContextMenuListener
{
    private static boolean firstStart = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy; callers guard it
     * with a null check or with isCurrentPlaylist, which also requires it, because binding
     * completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects and cleared in onStop; when it is null, the context
     * actions fall back to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheStatusTask cacheStatusTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied by
     * onPrepareDialog after the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2; fillTrackInfo or the TrackInfoListener fill
     * them, and they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; it is saved as a parcelable, so onCreate treats a
     * non-null value as a lookup in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cancelled when dialog 3 is cancelled and in onDestroy, and reset to
     * null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status lookup returned nothing; isNewUrl compares against
     * it so that stream is not queried again, and it is kept across recreation.
     */
    volatile String lastBadUrl;
    /**
     * True when the track types need the playlist manager to expand them; only then is the
     * playlist loaded, expanded and saved through the manager service and the refresh menu item
     * shown.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The refresh item that shows the progress spinner
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistIsExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist object; the service may hold a different playlist, which
     * isCurrentPlaylist detects before any control acts on the service.
     */
    private Playlist playlist;
    private AudioCacheSession cacheSession;
    /**
     * The view fields below are looked up lazily on first use; onStop clears trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate and used as the share text when no
     * track text is available.
     */
    int appNameResId = -1;

    // Sound type and track index waiting for a permission
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors before the controls are tinted with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindingService marks a bind call whose connection has not arrived yet, so onStart does not
     * bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled,
     * and shareEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility state toggled by the blink runnable; it decides whether the next call shows or
     * hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it runs posted work on the activity's main thread; lookup
     * callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    // Track to auto-start once the service is connected
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is not checked
            // here, so the later steps test audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Now that the service can be read, the seek bar, times, status text and buttons are
            // brought up to date.
            updateUi();
            // A playback paused on this playlist is shown by blinking the current time, the same
            // signal the Paused broadcast gives.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Get the playlist from the service, or else give it this one
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; this screen only adopts the
                // service's object when both describe the same playlist, so both share one current
                // index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // This is a refreshed version of the same playlist.
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's object too, so the rows show
                        // the service's current track.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this screen's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayFirstTrack; both flags are
                // reset so playback is started at most once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // The indicators are drawn again because getPlaylistMode and getRepeatMode can fall
            // back to the service once it is bound.
            showModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A ServiceConnection to a {@link AudioCacheService}
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is selected onto the shared audio_cache.dat file, then this
            // activity's own cache file is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio596549_cache.dat");
            // The cache status task starts only once the service is connected, since
            // CacheStatusTask does nothing without audioCacheService.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session is dropped together with the connection flag.
            cacheSession = null;
        }
    };

    // Blinks the current time while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each call flips the current time between visible and invisible; stopBlinking forces
            // it back to visible so it is not left hidden after playback resumes.
            if (timeCurrentView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is available; the bar then gets -1
                    // and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable re-posts itself one second later only while the service is
                    // playing, so the loop ends on pause or stop; updateUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio596549.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", year "1999" gives
     * "Song (Band, 1999)"; a remote item also gets a space and its location. Without a title only
     * the location is used, and a null item gives empty text; any other result goes through the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title the item's location alone is used, and with neither the text stays
            // empty.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one detail exists. Example: title
                // "Song", album "Live", no artist, year "2001" gives "Song (Live, 2001)"; only a
                // year gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item appends a space and its location, e.g. "Song (Band, 1999)" plus "
                // " plus the item's URI; a local item keeps the title only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Callers treat the empty result as no item text and fall back to the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once external-storage write
     * permission is held; otherwise it stores the request in the pending fields and asks, using
     * the sound type as the request code so onRequestPermissionsResult knows which media type was
     * meant.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, which is PERMISSION_GRANTED, when the permission is held;
        // any other value means it must be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises explaining the request, a dialog is shown first, and only
            // its OK button leads to the request; Cancel, other buttons and dismissal clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio596549.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out at once; the method returns and the media
            // is set later from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // The sound types are not the RingtoneManager values: type 3 becomes TYPE_ALARM, whose
        // constant is 4.
        switch (soundType) {
            case 1:
                setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete, so the pending values are cleared to keep onActivityResult from
        // repeating it.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the limit on the saved copy's age; the outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.action.LOAD", null, this,
                Audio596549_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596549_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With a non-empty status, a current song title is
     * appended after two line breaks, e.g. title "Radio" and song "Tune" give "Radio", a blank
     * line, "Tune", and the online state, listener counts and bitrate become one line each.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcast;
        // The status is compared with StreamStatus.empty() by reference, so only that exact object
        // and null count as no status.
        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so values from an earlier track do not appear for the
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream lookup callback; the task state is cleared at once, and the dialog
     * work is posted to the main-thread handler so dialogs are only touched there.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the result dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void showPlaylistMode(Playlist.PlaylistMode playlistMode) {
        // SHUFFLE tints the indicator with primaryColor and keeps its current drawable; SEQUENTIAL
        // and any other mode reset the shuffle icon and tint it with secondaryColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to the local and the service playlist, redraws the indicator, stores the mode
     * name under PLAYLIST_MODE and shows the message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Choosing SHUFFLE reorders the local playlist right away.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service playlist is shuffled only when there is no local playlist or its order
            // differs from the freshly shuffled local one.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        showPlaylistMode(mode);

        // Remember the shuffle setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before the method continues.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showRepeatMode(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor, and ALL_TRACKS the plain icon in primaryColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode name under REPEAT_MODE, which getSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        showRepeatMode(repeatMode);

        // Remember the repeat setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); dismissing the dialog by back or outside touch goes to cancelListener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button while playing this playlist, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service is playing another screen's playlist, so playing is true but
        // isCurrentPlaylist is false, and the play button is shown.
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists;
     * it returns false without the service or with a null or empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * False for null and for the URL whose last lookup returned no status, which keeps the same
     * failing stream from being queried again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the request and explains, in a dialog, that the write-settings grant is needed;
     * canWriteSettings gates the sound actions on that grant.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // OK opens the system screen for this package's write-settings grant
                            // with request code 50, which onActivityResult uses to resume the
                            // stored request.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.solmetix.laguminang.terbaru"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping its current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugCheck();
                // When the service holds another object describing the same playlist, its current
                // track is carried over to the new copy; a service playing a different playlist is
                // left untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist,
                    // first as the same item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show the
                // right play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist or already held this screen's object.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Reuses one Toast object, so a new message replaces the text of the one already shown instead
     * of queuing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch color: the primary color then comes from the toolbar theme's primary
        // text color, and if no toolbar theme resolves, primaryColor keeps its earlier value.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // The secondary color equals the primary one unless the toolbar theme derives a secondary
        // text color from it.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }
        // Play, pause, previous, next, title and both times use the primary color; the shuffle and
        // repeat indicators start with the secondary color until showModes tints them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void setAsMedia(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, an item at a valid index, not a
        // live stream, and telephony for ringtones; each failure shows a long toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone, while notification and
                    // alarm sounds are still allowed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Prepare the TextView that shows the total time
     *
     * @param time The time as a string
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * The local index is set first; the service is used only when the adapter has an item at that
     * index and a service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service receives this screen's playlist and a play intent with TRACK_INDEX, so
            // playback switches here even if another playlist was playing.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next setStatusText looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingService = true;
                // Flag 1 is BIND_AUTO_CREATE; when not yet bound, the same intent binds, and
                // onServiceConnected then refreshes the UI instead of the updateUi call below.
                bindService(intent, serviceConnection, 1);
                return;
            }
            updateUi();
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their names; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Update the title for the current audioService state
     *
     * @param status The name or description of the player's current circumstance
     */
    private void setStatusText(String status) {
        // statusText is kept even when the view is missing, so it can be saved with the instance
        // state and compared with the no_track text.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Puts a fresh automatic playlist with the current shuffle and repeat modes into the manager's
     * static slot, then asks the manager service to expand it from the four resource arrays and
     * save it as JSON.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596549_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596549/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The playlist travels through the manager's static current playlist rather than the
        // intent; PlaylistManagerReceiver reads the result back from the same place.
        Audio596549_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596549_track_files);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596549_track_titles);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596549_track_descriptions);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596549_track_types);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596549_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with status
        // ERROR_EXPANDING stops it.
        startRefreshSpinner();
    }

    /**
     * Without a recycler view nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596549));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after the data is set, so the position exists.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; paused on this same playlist, it is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even if it did not play, so each request is tried
                // only once.
                autoPlayTrack = -1;
            } else {
                // Without a first-track request the method ends here, leaving the flag as it is.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * One preferences file shared by all instances, unlike getPreferences(0), which is private to
     * this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solmetix.laguminang.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode: the saved preference, else the playlist's or the service's default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and
        // service fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        // As with the repeat mode, the saved value defaults to SEQUENTIAL, so the fallbacks below
        // run only without preferences.
        Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name must match a PlaylistMode constant, or valueOf throws.
        return prefs != null
                ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Without a saved index the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list's scroll position and the playback state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, e.g.
            // with an empty list; that is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The playback state is stored by enum name next to the current track
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // Looks the seek bar up if onStop has dropped it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCurrentPlaylist() {
        // True only when both exist and describe the same playlist; it gates seeking, the pause
        // button and the service broadcasts so controls act only on the playlist this screen
        // shows.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as telephony
        // being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other state, such as
        // read-only or removed, counts as unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        boolean refreshPending;
        // With the refresh item present, its action view is expanded at once; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
        startProgressWhenActionReady = refreshPending;
    }

    private void stopRefreshSpinner() {
        // Collapses the refresh action view and cancels any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void updateUi() {
        // The seek bar is looked up on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist: seeking is enabled and, once prepared, the bar's
            // maximum is the duration; otherwise all controls are reset to no track.
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced only when no status text or title view exists yet or
                    // it shows the no_track text, so text already set by broadcasts stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration is shown as 0:00.
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The one-second progress loop starts only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags change the position; the service seeks only while it plays this
                // playlist, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The buttons follow the player only in this branch; the no-track branch below
                // shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so none still looks like the playing track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot and asks the manager service to
     * write it to the JSON file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.action.SAVE", null, this,
                Audio596549_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596549_playlist.json");
        Audio596549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showModes() {
        showPlaylistMode(getPlaylistMode());
        showRepeatMode(getRepeatMode());
    }

    private void stopBlinking() {
        // Does nothing until timeCurrentView has been looked up, since there is nothing to make
        // visible.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id holds the action and the item id holds the row position;
        // onContextItemSelected decodes both. The cache and player entries come from
        // PlaylistAdapter.addCacheAndPlayerEntries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check in setAsMedia.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addCacheAndPlayerEntries(menu, position, playlist, audioCacheService, audioService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission; with the grant,
        // setSoundWithPermission is re-entered and still checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set, so a result after the request was cancelled
                // does nothing.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Without permission to write settings nothing can be set, so clear the request
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's playlist and starts the local current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item not
        // added by the row menu.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
        // lookup for it.
        if (group == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            // Groups 1 to 3 set a sound: with the write-settings grant they go straight to the
            // storage-permission step, otherwise the grant is requested first with the same
            // values.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Shares the row's text, or the app name when the item yields no text.
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listeningTo = buildListeningText(item);
                            String text = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : listeningTo;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Play as soon as downloaded
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        // Distinct request codes keep this PendingIntent and the load
                        // PendingIntent below from matching each other or earlier ones, since
                        // extras are not compared when PendingIntents are matched.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, the title when present, and a PendingIntent that
                        // loads the saved playlist.
                        Intent playIntent = new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596549_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio596549_PlaylistManager.createLoadIntent(this,
                                "Audio596549_playlist.json");
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY is sent to start the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Group 12 caches the track the same way without auto-play; live and
                    // non-cacheable items are skipped.
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item.uri);
                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only through a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Replay from the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current playing row is rewound in the service and its saved progress
                    // reset; other rows only get their saved progress reset, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only after a change, so their progress display updates.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, which decides the return value.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart, which registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596549_activity_title);

        // The playback buttons are in a ViewStub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning a new one.
            musicControls.setInflatedId(View.NO_ID);
            // If inflation returns no view, the stub is hidden.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // hasFixedSize tells the RecyclerView that content changes do not alter its own size, so
        // it can skip a relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        // After recreation, the dialog state, status text and menu flags come back from the
        // bundle.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A lookup in progress counts the same as an open dialog for the load decision
                // below.
                trackInfoPending = true;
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
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist.
        if (!Audio596549_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether this playlist is expandable according to the track types
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio596549_track_types,
                    R.array.Audio596549_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is used unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built at once from the resource arrays,
                // with the saved modes, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio596549/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio596549_track_files,
                        R.array.Audio596549_track_titles,
                        R.array.Audio596549_track_descriptions,
                        R.array.Audio596549_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playlistMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state, the flags are recomputed so the refresh item appears.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio596549_track_types, R.array.Audio596549_track_files);
            }
            // Just refresh the menus to show the spinner
            if (Audio596549_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme-derived colors are used until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info dialog built from audio_track_info; dialog 3 is the
        // indeterminate progress dialog shown during a lookup. Managed dialogs are reused, so
        // onPrepareDialog fills them each time they are shown.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Closing the dialog clears the flag, so the next saved state does not
                        // record it as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the progress dialog cancels the lookup, drops the pending
                            // item and removes the dialog, so the next lookup gets a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh icon
        if (needRefreshAction) {
            // The refresh item is kept for the spinner methods, and a start deferred earlier is
            // applied now that it exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            // Without the refresh action, the item is removed and the stored reference cleared so
            // the spinner methods skip it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so it does not post dialogs to a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or tells the user there is
                // none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first, so refreshList restores it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The repeat menu entries change the mode silently, without a toast.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // The share text prefers the service's now-playing text plus the URI of a
                    // remote item, then the local current item's text, and finally the app name.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so a new instance can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // separator and text only when its text is non-empty, and hides all three otherwise.
        if (id == 2) {
            // Refresh the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a fresh lookup or the value saved before
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch the track info in the background
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams query the stream status unless this URL already failed; a known
                // failing URL shows the dialog straight away with an empty status.
                if (item.trackType.isLive()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Callbacks.TrackLookupListener() {
                            @Override
                            public void onTrackFound(StreamStatus info) {
                                // No status marks the URL as bad, so the next request for it skips
                                // the query.
                                if (info == null || info == StreamStatus.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed lookup is told, then shown with the item's own info.
                                handler.post(new TrackInfoErrorTask(Audio596549.this));
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                // Other items have their tags read; the listener replaces every dialog field and
                // posts the switch from dialog 3 to dialog 2 to the main thread.
                this.pendingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // A null result is replaced by a new TrackInfo before its fields
                                // are read, and an empty title falls back to the item's title.
                                TrackInfo source = info != null ? info : new TrackInfo();
                                trackInfoTitle = source.title.length() > 0 ? source.title : item.title;
                                trackInfoArtist = source.artist;
                                trackInfoAlbum = source.album;
                                trackInfoYear = source.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String location = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder, e.g. folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; an empty folder uses the uri alone.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by LocalInfoTask from their URI.
                LocalInfoTask remoteTask = new LocalInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the current shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission; a grant applies
        // the stored track index, and the pending values are cleared after every result, including
        // a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the stopped state, an expandable playlist follows the manager's state
        // file: EXPANDED expands again, SAVED reloads.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio596549_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the info view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * When the view is started, bind the service and listen for new broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // One bind at a time; the connection callback then syncs the UI.
        if (!serviceBound && !bindingService) {
            // Bind the service. When it's ready, it will sync the UI.
            bindingService = true;
            Intent intent = new Intent("com.solmetix.laguminang.terbaru.audio.action.START", null, this, AudioService.class);
            // The START action and PLAYER_TYPE 0 accompany the bind.
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        // The cache service is bound again on each start, since onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, 1);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so each start registers exactly one of each.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
            filter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // (Re)start listening to broadcasts from the Audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // (Re)start listening to broadcasts from the SetRingtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // (Re)start listening to broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update the UI based on what's in the service.
        updateUi();
    }

    /**
     * When the activity is stopped, stop receiving broadcasts and unbind the service.
     */
    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding.
        super.onStop();

        // Save the playlist
        if (playlistIsExpandable && !Audio596549_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache status task is cancelled; its onPostExecute checks isCancelled and skips the
        // redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds even when the connection has not arrived yet, since bindService was already
        // called.
        if (serviceBound || bindingService) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // audioCacheService is cleared here, while audioService keeps its reference until
            // onDestroy.
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views may be different ones when the activity starts again
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed, and a deferred start is cancelled.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; then only the text color is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED or EXPANDED broadcast replaces the local playlist with the manager's
            // current playlist, keeps the user's modes, syncs the service, redraws the list and
            // indicators, and may hand the playlist to the service.
            String action = intent.getAction();
            boolean loaded = "com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean playPending = true;
            if (loaded) {
                // The playlist goes to the service only if the service exists and has no playlist
                // or the same one; e.g. a service playing another screen's playlist leaves
                // playPending false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playPending = false;
                }
                // The modes are read before the playlist is replaced, so the saved choices
                // override whatever the loaded file holds.
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.PlaylistMode origPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio596549_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.playlistMode = origPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    showModes();
                    // A loaded playlist is saved back at once through the manager.
                    savePlaylist();
                    if (playPending) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateUi();
                    // Blinking resumes when the service is paused on this playlist, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy leads to a fresh expansion from the resource arrays.
            if ("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playPending = false;
                }
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.PlaylistMode origPlaylistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio596549_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.playlistMode = origPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    showModes();
                    if (playPending) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner stops once the expansion is delivered, even if no playlist came with
                // it.
                stopRefreshSpinner();
                return;
            }
            // Only an ERROR broadcast whose status is ERROR_EXPANDING has an effect: the spinner
            // stops; PLAYLIST_SAVED needs no action.
            if (!"com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.broadcast.ERROR".equals(action)) {
                String savedStatusString = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS");
                if (savedStatusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(savedStatusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast (downloading, downloaded, deleted, error) redraws the rows and
            // refreshes the cache status.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startCacheStatusTask();
        }
    }

    /**
     * Brings the cache status of the tracks up to date, unless a run is still going.
     */
    private void startCacheStatusTask() {
        // Only one task runs at a time; a cancelled or completed task reports FINISHED, so a new
        // one may start.
        if (cacheStatusTask == null || cacheStatusTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore states that are about a different playlist
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.STATE");
                intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // Preparing shows the now-playing text and the pause button and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows the play button; real status text is
                    // cleared while the no_track text stays, e.g. "Song" becomes "".
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing runs updateUi, which also restarts the one-second progress loop.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Also update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service pushes positions in the same units as getPosition, so they go
                    // straight to the bar and the label.
                    int position = intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track; new text that arrives while stopped with
                // real status shown clears the status instead.
                if (newStatus != null && newStatus.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                } else {
                    newStatus = getString(R.string.no_track);
                }
                setStatusText(newStatus);
                return;
            }
            // Only ERROR acts here: its message, when present, becomes the status text.
            if (!"com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solmetix.laguminang.terbaru.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist's tracks up to date with the files and the player.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from the
         * background thread.
         */
        Audio596549 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and the cache service, otherwise it reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is current, the empty item is compared against, but
                    // isCurrentItem is only used together with isCurrent, so no row counts as
                    // current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                // A kept item loses its keep flag when caching is off or its file
                                // is gone; a downloaded item that is not kept gains the flag if
                                // its file exists, or is reset to NONE.
                                if (cacheItem.keep) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; rows still marked PLAYING or STREAMING that are no
                                // longer the current track become STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // unchanged.
                            if (isCurrent && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(location, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the keep-flag and downloaded-file
                    // reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.keep) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any row with a cache entry that was not skipped counts as a
                                // change.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
