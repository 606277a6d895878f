/*
 * Runs a screen that lists one playlist's tracks, plays them through a bound AudioService and
 * keeps each track's download record in step through a bound AudioCacheService. The playlist is
 * either built in onCreate straight from resource arrays or requested from
 * Audio596034_PlaylistManager, whose load and expand results come back as local broadcasts that
 * swap in the manager's last playlist and redraw the list. onStart binds both services and
 * registers four local receivers; onStop undoes all of that, cancels any cache sync run and, for
 * an expandable playlist, saves it. Service broadcasts and the service connection drive the seek
 * bar, times, title and play or pause buttons, while a self-reposting one-second runnable moves
 * the seek bar during playback. Shuffle and repeat modes live in shared preferences and are copied
 * into both the screen's and the service's playlists, and long presses lead to ringtone setting
 * through a two-step permission chain, sharing, downloads and a track info dialog.
 */
package com.solmetix.laguminang.terbaru;

import android.Manifest;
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
 * Acts as the click listener for its own control buttons and as the PlaylistAdapter's item click
 * and context menu listener, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu carrying the row's playlist index.
 */
public class Audio596034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True from the cache connection's onServiceConnected until it disconnects or onStop unbinds
     * it; onStart binds again only while it is false, and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; CacheSyncTask, getItemExists and the context menu read it, and while it
     * is null the download and delete actions fall back to starting the service with an intent
     * instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connection the shared cache file is selected and the per-screen cache file folded into it
     * before startCacheSync runs, because the sync pass reads and writes item records through this
     * service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // cache service; the cast fails for any other binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio596034_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            connectionState = null;
        }
    };

    /**
     * At most one sync run is tracked here; startCacheSync replaces it only once it has finished,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheSession connectionState;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart skips binding while either is set, which prevents a second bind while the
     * first is still pending, and onStop unbinds and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility the next blink tick applies to the elapsed time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share item of the options menu; onContextItemSelected checks them again before
     * acting.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onCreate loads through the manager, whether onRestart reloads and whether onStop saves the
     * playlist file, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are ready;
     * refreshTrackList and the service connection clear it after use.
     */
    private boolean startFromBeginning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built, so showRefreshAction defers through
     * startProgressWhenReady when asked to spin before that.
     */
    private MenuItem refreshMenuItem;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Starting tints for the controls; applyColorTheme replaces both values from the brand color
     * or the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    private int toolbarSwatchColor;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
     * refreshTrackList and onServiceConnected first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity, so it posts to the thread that built it; showTrackInfo and
     * onPrepareDialog use it to run dialog work as separate messages.
     */
    private final Handler handler = new Handler();

    /**
     * When the audio service connects, the controls are redrawn from its state, its playlist is
     * reconciled with this screen's, any pending auto-play is started and the shuffle and repeat
     * icons are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as the cache connection: serviceReference must hold an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it shows the service's state as
            // found at connection time.
            updatePlayerControls();

            // A paused track shows a steady time instead of a blinking one.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.stop();
            }

            // Three cases: a service with no tracks takes this screen's playlist without starting
            // playback; a service holding the same tracks has its playlist object adopted here so
            // both sides share one current index and state; a service busy with some other
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The adapter is pointed at that same object so the rows reflect the service's
                    // current index and playback state.
                    playlist = servicePlaylist;

                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over startFromBeginning; both are
                // consumed here so a later refreshTrackList won't start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    // Reset flags so the playlist doesn't start playing again.
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }

            // Icons follow the saved preferences first, falling back to the playlist or service
            // modes.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Toggles the elapsed time view on each tick.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible starting false, the first tick hides the view and the second shows
            // it again, so the view alternates on each tick for as long as the controller runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls the position from the service on each run and posts itself again after 1000 ms only
     * while the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the elapsed text then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * A private preferences file opened by name, holding the shuffle and repeat modes; list scroll
     * and playback state go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.solmetix.laguminang.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the service is bound and holds a playlist matching this screen's by isSameAs; it
     * says the service is working on these tracks, not that audio is playing, so callers check
     * isPlaying or the playback state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument;
     * dismissing with back or a touch outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise one Toast is created lazily and reused, so
     * each new message replaces the text of that same toast.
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

    // Carries the playback position of the service's playlist over to a newly loaded one.
    private void containsAndAdjust(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; a service that has no
        // playlist at all still receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugCheck();
                // When isSameObject matches the service playlist to the playlist field, the index
                // search is skipped and only the playback state is copied; otherwise a service
                // playlist with different tracks ends the method, leaving the new playlist
                // untouched and not sent to the service.
                if (!servicePlaylist.isSameObject((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own current index is trusted only if that slot holds
                    // the item the service reports as current; otherwise the current item is
                    // looked up in the new playlist, first as an item and then by uri. Example:
                    // the service says index 3 but getItem(3) is not its current item, so
                    // indexOf(current) is tried, then indexOfUri(current.uri), giving -1 if both
                    // miss.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1 or one past the new playlist's end keeps its existing current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the rows and saveListState, which stores playbackState by
                // name, reflect what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path reaching this point hands the new playlist to the service, with
            // playlistIndex reset to 0 as in the other hand-overs in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. Artist, album and
     * year go in parentheses, comma-separated and in that order, with empty parts skipped; the uri
     * follows after a space. Example: title "Rain", no artist, album "Blue", year "2001", uri
     * "rain.mp3" gives "Rain (Blue, 2001) rain.mp3". An item without a title falls back to its
     * bare uri. A null item, or one with neither title nor uri, gives empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The uri is appended only for remote items; for a local item the text ends after
                // the title or the closing parenthesis.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                result = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can detect it and fall
        // back to text built from the app name.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * readSavedShuffleMode answers SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks below are reached only when getAppPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleModeOrDefault() {
        Playlist.PlaylistMode mode = readSavedShuffleMode();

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

    private Playlist.PlaylistMode readSavedShuffleMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistMode
            // constant.
            result = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * SHUFFLE only changes the tint to the accent color and keeps whatever drawable is showing;
     * SEQUENTIAL and any other mode reset the drawable and use the toolbar tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, redraws the icon,
     * saves the mode and shows the message; the mode is saved even when neither playlist exists,
     * so onCreate and expandPlaylist pick it up for the next playlist they build.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Turning shuffle on reshuffles the screen's playlist every time; turning it off only
            // changes the mode field and keeps the current order.
            if (mode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            // The service playlist is shuffled only when hasSameOrder reports that its order
            // differs from the screen's playlist, or when the screen has no playlist; when the two
            // already match, the service copy is left as it is.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean containsSameTracks = (playlist == null) ? false : servicePlaylist.hasSameOrder(playlist);

                if (!containsSameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the preferences file before returning, so the mode is stored by
                // the time the icon and toast appear.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the toolbar indicators pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keys in the getAppPrefs file; their values are enum constant names read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * OFF shows the plain repeat icon in the toolbar tint, ONE_TRACK the repeat-one icon in the
     * accent color and ALL_TRACKS the plain icon in the accent color; the shared setColorFilter
     * after the switch applies the chosen tint, while the default case tints and returns on its
     * own.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter and the screen's playlist gets it directly;
     * the icon, the saved preference and the optional message then follow the same steps as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * When both buttons are found, exactly one of them stays visible: pause only while the caller
     * reports playing and the service holds this screen's playlist. Example: another screen's
     * playlist playing in the service gives isPlaying true but still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Looked up again whenever not cached, so the method works whichever caller reaches it
        // first.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call because onStop drops it; if the layout has none, nothing here is updated.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service holds another playlist, or none is bound, the else branch resets
            // everything to the no-track display.
            boolean currentPlaying = audioService != null && isCurrentPlaylistPlaying();

            if (currentPlaying) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar's range is the track duration, so its progress is in the same
                    // units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached yet, no status was
                    // set, or the no_track text is showing, so a title set by a broadcast or error
                    // is kept; playTrackAt clears trackTitleView to force this refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setElapsedTimeText(time);

                    // A duration of -1 means the service knows none, and the total shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) time = TimeFormatter.format(duration);
                    else time = "0:00";

                    setTotalTimeText(time);

                    // Starts the one-second progress loop; progressRunnable keeps itself going
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Not prepared yet: progress is zeroed while the range and times stay as they
                    // were.
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; user drags seek the service only while
                // it still holds this playlist, and the elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's live playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                // The no_track text is what this class and the now-playing broadcast compare
                // against when deciding whether a title may be replaced.
                setTrackTitleText(getString(R.string.no_track));
                startTitleBlink();

                // Rows are rebound so they are drawn against the service's current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the value from AppInfo.getAppNameId, set in onCreate while still -1, and passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int defaultColor = -1;

    /**
     * Sets accentColor from the given color, or from the toolbar theme's primary text color when
     * -1 is passed, derives toolbarColor from the theme's secondary text color, then tints the
     * controls: play, pause, prev, next, title and both times take the accent, shuffle and repeat
     * the toolbar color.
     */
    private void applyColorTheme(int colorFromImage) {
        // -1 means no color was given, as onCreate passes and onToolbarSwatchReady may forward; if
        // the toolbar theme can't be resolved either, accentColor keeps its previous value.
        if (colorFromImage == -1) {
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                colorFromImage = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeID));
                accentColor = colorFromImage;
            }
        } else {
            accentColor = colorFromImage;
        }

        // The indicators use the accent color blended with the toolbar theme.
        toolbarColor = accentColor;
        // Without a resolvable toolbar theme, toolbarColor stays equal to the accent color.
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            toolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeID), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView leftTime = (TextView) findViewById(R.id.time_current);
        if (leftTime != null) {
            leftTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints can be replaced later by updateShuffleIcon and updateRepeatIcon, which
        // choose between the accent and toolbar colors by mode.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView rightTime = (TextView) findViewById(R.id.time_total);
        if (rightTime != null) {
            rightTime.setTextColor(accentColor);
        }
    }

    /**
     * Looks the view up only once; this cached reference is kept across onStop, unlike the seek
     * bar and title view, which onStop drops.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setElapsedTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts only when the elapsed time view has already been looked up; the view is made visible
     * right after starting so it begins shown, whatever state the last tick left it in.
     */
    private void startTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last text given to setTrackTitleText, kept even when no view exists; several handlers
     * compare it with no_track, and onSaveInstanceState stores it so the title survives
     * recreation.
     */
    private String statusText;

    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The template playlist, carrying this screen's id, modes and class name, is
     * stored through setLastPlaylist before the service starts; the track data goes as resource
     * ids in the extras, and the outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596034_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the direct build in onCreate.
        builder.id = "Audio596034/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.activityClassName = getClass().getName();

        Playlist temp = builder.build();
        Audio596034_PlaylistManager.setLastPlaylist(temp);

        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596034_track_files);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596034_track_titles);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596034_track_descriptions);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596034_track_types);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596034_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh item keeps spinning until hideRefreshAction runs on the expanded or error
        // broadcast, or in onStop.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu checks to start the spinner then.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request so a menu built later won't start spinning.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Deferred spinner request, saved with the instance state so a pending expansion still spins
     * after recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_REFRESH_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static with an explicit activity so CacheSyncTask can call it. False without a bound cache
     * or with a null or empty name; otherwise the service maps the name to a path and the file's
     * existence decides. CacheSyncTask passes the cache item's fileName here.
     */
    private static boolean getItemExists(Audio596034 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Reconciles the cache record of every playlist item with the files on disk and with the
     * service's playback. Pinned (keep) items lose the flag when offline use is off or their file
     * is gone; unpinned DOWNLOADED items get pinned if offline use is on and the file exists, else
     * reset to NONE. The result tells onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by startCacheSync before execute; the background work reads the activity's playlist
         * and service fields through it.
         */
        Audio596034 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isPlaylistCurrent, isTrackCurrent;
                boolean isOfflineEnabled = CacheSettings.isEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;

                // With the audio service bound, playing-state records are maintained as well; the
                // else branch below applies only the pin rules.
                if (activity.audioService != null) {
                    isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is in the service, an empty item is used as the
                    // current one; isPlaylistCurrent is false then, so the current-track branches
                    // below don't fire anyway.
                    if (isPlaylistCurrent) currentItem = activity.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();

                    for (int i = 0, size = activity.playlist.size(); i < size; i++) {
                        // Checked once per item, so onStop's cancel(true) ends the loop at the
                        // next item.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioUri = item.uri;
                            isTrackCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                // Pinned items take the first branch and skip the DOWNLOADED
                                // check. Example: offline on, item pinned, file present: nothing
                                // changes; once the file is deleted, the next run clears the pin.
                                if (cacheItem.keep) {
                                    // A pinned item whose file is gone, or with offline use disabled, is unpinned.
                                    if (!(isOfflineEnabled && getItemExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOfflineEnabled && getItemExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not live.
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A leftover PLAYING or STREAMING record is set to STOPPED
                                    // unless it belongs to the service's current track of this
                                    // playlist.
                                    if (!isPlaylistCurrent || !isTrackCurrent) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // set above.
                            if (isPlaylistCurrent && isTrackCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED rules run; no playing
                    // states are touched.
                    for (int i = 0, size = activity.playlist.size(); i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioUri = item.uri;

                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                if (cacheItem.keep) {
                                    if (!(isOfflineEnabled && getItemExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOfflineEnabled && getItemExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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
        protected void onPostExecute(Boolean changed) {
            // A cancelled run, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts one track of this screen's playlist: the playlist's current index is moved first, the
     * item is fetched from the adapter, and a missing item ends the call before the service is
     * touched.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) return;

        // Nothing plays until the service has connected at least once; the playlist is handed over
        // without auto-play and the play action carries the index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", index);
            // startService keeps the service running on its own, beyond this screen's binding.
            startService(intent);
            // Dropping the cached title view makes the next updatePlayerControls replace the title
            // with the service's now-playing text.
            trackTitleView = null;

            // If the binding is gone, it binds again with the play intent and onServiceConnected
            // redraws the controls; otherwise they are redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for row menuInfo, which is the playlist index. Every entry uses
     * that index as its item id and an action constant as its group id, so onContextItemSelected
     * can recover both; an invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
        if (playlist == null || !playlist.isValidIndex(menuInfo)) return;

        AudioItem item = playlist.getItem(menuInfo);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, menuInfo, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device as judged by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(CONTEXT_RINGTONE, menuInfo, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CONTEXT_NOTIFICATION, menuInfo, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CONTEXT_ALARM, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_SHARE, menuInfo, 0, R.string.audio_context_menu_share);
        }

        // PlaylistAdapter adds the download, cache and player entries from the cache and audio
        // services passed in.
        PlaylistAdapter.addCacheAndPlayerEntries(menu, menuInfo, playlist, audioCacheService, audioService);
    }

    /**
     * Same order as the shuffle lookup: readSavedRepeatMode answers OFF when nothing is stored, so
     * the fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = readSavedRepeatMode();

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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name matching no RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the storage permission step continues with the same code and item index; otherwise
     * the pending request is dropped. The superclass always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when set, and its buttons clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view, saved in onSaveInstanceState and reapplied when
     * the description is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog; they are saved with the instance state so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is under way; while non-null it is saved with the instance state, and
     * on restore it makes onCreate load the playlist without a maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Called with a lookup result; clears the task and pending item at once, then posts the dialog
     * work to handler so field updates and showDialog run there whatever thread made the call.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        metadataTask = null;
        pendingItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String infoString = "";
                String newline = System.getProperty("line.separator");

                // StreamStatus.empty() is compared by reference. For it, or for null, only the
                // item's title and description are shown.
                if (info != null && info != StreamStatus.empty()) {
                    // A non-empty song title from the stream goes under the item title after a
                    // blank line; the info text lists online status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    infoString  += getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    infoString  += newline;
                    infoString  += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    infoString  += newline;
                    infoString  += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    infoString  += newline;
                    infoString  += getString(R.string.metadata_max_listeners, info.maxListeners);
                    infoString  += newline;
                    infoString  += getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = infoString;
                // Stream lookups bring no artist, album or year, so those sections are blanked and
                // onPrepareDialog hides them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // New info starts scrolled to the top; showingTrackInfo is set before showDialog
                // because onPrepareDialog skips filling the dialog while it is false.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Uri that isNewBadHtml compares against; a live item whose uri equals it skips the stream
     * lookup in onPrepareDialog and shows empty status. Saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * -1 means nothing pending. pendingRequestCode holds a CODE_*_PERMISSION value (1 to 3) and
     * pendingSoundType the playlist index of the chosen item, as the context menu passes them
     * through both permission steps.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * First of two permission steps. The first argument is stored as pendingRequestCode and the
     * second as pendingSoundType; the context menu passes the permission code and the item index.
     * Accepting opens the system write-settings screen for this package with request code 50,
     * whose result arrives in onActivityResult; declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsThen(int type, int requestCode) {
        pendingRequestCode = type;
        pendingSoundType = requestCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solmetix.laguminang.terbaru"));
                                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * From API 23 writing system settings needs the user's grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE answers
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second permission step: storage write access. The first argument is a CODE_*_PERMISSION
     * value and the second the playlist index, both kept as pending so onRequestPermissionsResult
     * can finish the job. With the permission already granted, the code picks the sound type at
     * once. Example: alarm on row 5 gives setSoundAfterPermission(3, 5), then setSoundFromItem(5,
     * TYPE_ALARM).
     */
    private void setSoundAfterPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode was set to the code passed in, so the
                                // permission result comes back under that same code.
                                ActivityCompat.requestPermissions(Audio596034.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 are CODE_RINGTONE_PERMISSION, CODE_NOTIFICATION_PERMISSION and
                // CODE_ALARM_PERMISSION.
                case 1:
                    setSoundFromItem(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The job is done, so nothing is left pending for the callbacks.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundAfterPermission; a grant continues with
     * pendingSoundType as the item index, while a denial or an empty result array does nothing.
     * Other codes go to the superclass. Either way the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts; each one returns early while the service holds
     * another playlist, so these broadcasts only change the controls while the service works on
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.STATE");
                intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped: progress and elapsed time reset, play shows, the time blinks, and
                    // any title other than no_track is cleared.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    // Paused: the blink stops so the elapsed time stays steady.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.stop();
                        break;

                    // Playing: a full redraw, which also starts the progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Preparing: the service's now-playing text is shown with the pause button
                    // while the time blinks at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                        break;

                    default:
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar is already cached; the extra
                // defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. For a stopped service, a title already changed from
                // no_track is blanked instead. Example: stopped, statusText "Rain", new text
                // "Rain" gives an empty title; with statusText equal to no_track the new text is
                // shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitleText(nowPlaying);
            } else if ("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solmetix.laguminang.terbaru.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    /**
     * Any cache broadcast (downloading, downloaded, deleted or error) redraws the rows and asks
     * for a sync run, which is skipped while one is still going.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    /**
     * Brings the cache records of the tracks up to date, unless a run is still going.
     */
    private void startCacheSync() {
        // An AsyncTask can execute only once, so each run needs a new instance; a task that is
        // pending or running is left to finish.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Takes the playlist manager's results. Loaded and expanded playlists are read from the
     * manager's static last playlist, get the saved shuffle and repeat modes, are matched to the
     * service's position by containsAndAdjust and shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean alreadyActive = true;

                // alreadyActive is worked out before the swap: && binds tighter than ||, so it
                // turns false when there is no service, or when the service has a playlist that
                // differs from the old one. Example: service bound with no playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    alreadyActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();

                Playlist temp = Audio596034_PlaylistManager.getLastPlaylist();

                if (temp != null) {
                    playlist = temp;
                    // The saved modes replace whatever modes the loaded playlist came with, so the
                    // icons and preferences agree with it.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    containsAndAdjust(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // The loaded playlist, with its modes applied, is saved back through the
                    // manager.
                    savePlaylistFile();

                    if (alreadyActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.stop();
                        }
                    }
                }
            } else if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is built afresh by expanding the resources.
                expandPlaylist();
            } else if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, since the expand
                // request asked the manager to save, and the refresh spinner stops at the end.
                boolean alreadyActive = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    alreadyActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();

                Playlist temp = Audio596034_PlaylistManager.getLastPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    containsAndAdjust(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (alreadyActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; valueOf throws for a status name
                // matching no PlaylistStatus constant.
                String mode = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS");
                if (mode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(mode);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Binds the list to the current playlist, creating the adapter once and reusing it afterwards,
     * restores the scroll position and, when both playlist and service exist, starts any pending
     * auto-play.
     */
    protected void refreshTrackList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596034));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or paused on another playlist,
                // so a running session or this playlist's own paused track isn't interrupted.
                // autoPlayTrack is consumed even when nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // Reset so the playlist doesn't start playing again.
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            startFromBeginning = false;
        }
    }

    /**
     * Reads the first visible row stored by saveListState in this activity's preferences, 0 when
     * nothing was saved.
     */
    private void restoreListScroll() {
        int lastIndex;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and phone service for ringtones; each failure shows a toast, naming the sound type where the
     * message has one. SetRingtoneService does the work with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromItem(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those types.
     */
    private String getSoundTypeName(int type) {
        int res;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Coming back to a stopped screen with an expandable playlist: ads resume, then the playlist
     * is re-expanded if the manager's status is EXPANDED, or the saved file is reloaded with an
     * 86400000 ms (one day) maximum age if it is SAVED. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio596034_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the answer returns as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.LOAD",
                null, this, Audio596034_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596034_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, so its presence on restore means a lookup was
     * interrupted. The scroll offset is read from the live dialog view and written only while the
     * dialog is showing and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_REFRESH_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // statusText lets onCreate put the same title back.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * A toolbar text color of -1 leaves the control bar background alone; the brand color goes to
     * applyColorTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int brandColor) {
        if (toolbarTextColor != -1) {
            toolbarSwatchColor = toolbarTextColor;
            LinearLayout routeBar = (LinearLayout) findViewById(R.id.music_controls);
            if (routeBar != null) {
                routeBar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(brandColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596034_activity_title);
    }

    /**
     * Sets up the views, restores saved state and then decides how the playlist appears: built
     * directly from resource arrays, loaded or expanded through the playlist manager, or left to a
     * manager run already in progress, whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596034_activity_title);

        // Inflated before the control lookups below, so views from the music_controls layout can
        // be found by them.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            controlStub.setInflatedId(-1);
            View controlBarView = controlStub.inflate();
            if (controlBarView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton playerIcon = (ImageButton) findViewById(R.id.prev);
        if (playerIcon != null) {
            playerIcon.setOnClickListener(this);
        }

        playerIcon = (ImageButton) findViewById(R.id.next);
        if (playerIcon != null) {
            playerIcon.setOnClickListener(this);
        }

        playerIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playerIcon != null) {
            playerIcon.setOnClickListener(this);
        }

        playerIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playerIcon != null) {
            playerIcon.setOnClickListener(this);
        }

        // The list gets a fixed-size hint and a vertical LinearLayoutManager; layoutManager is
        // kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameId(this);
        }

        boolean canRestore = false;

        // canRestore becomes true when the track info dialog was showing or a lookup was
        // interrupted; onCreate then loads the playlist without a maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            canRestore = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                canRestore = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // A restored status text is pushed into the title view at once.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_REFRESH_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent carries no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // startFromBeginning is always false after onCreate, so only autoPlayTrack can start
        // playback from here.
        startFromBeginning = false;

        // With the manager idle, the expandable check picks the path: expandable playlists are
        // loaded through the manager with a one-day maximum age, or none while track info is being
        // restored; other playlists are built right here from the resource arrays and shown.
        if (!Audio596034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio596034_track_types,
                    R.array.Audio596034_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A restored track info dialog loads the playlist without a maximum age.
                long expirationInterval;

                if (!showingTrackInfo && !canRestore) {
                    expirationInterval = 86400000L;
                } else {
                    expirationInterval = 0;
                }

                loadPlaylistWithMaxAge(expirationInterval);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio596034/playlist_10";
                builder = builder.withResources(this,
                        R.array.Audio596034_track_files,
                        R.array.Audio596034_track_titles,
                        R.array.Audio596034_track_descriptions,
                        R.array.Audio596034_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy: the expandable flag is recomputed only on a fresh start, since
            // a restore already read it from the bundle, and the spinner shows if an expansion is
            // running. The playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio596034_track_types,
                        R.array.Audio596034_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio596034_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) displayRotation = display.getRotation();

        // -1 means no brand color yet, so the toolbar theme decides the tints until
        // onToolbarSwatchReady delivers one.
        applyColorTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * List position and playback state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, in this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        firstVisibleIndex = (firstVisibleIndex != -1) ? firstVisibleIndex : 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, firstVisibleIndex);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Distinct from the permission codes 1 to 3, so onActivityResult can tell the write-settings
     * return apart.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Long-press actions: the item id carries the playlist index set in onCreateItemContextMenu
     * and the group id the action. An id of -1, or an unknown group, goes to the superclass;
     * handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int groupID = item.getGroupId();
        int context = item.getItemId();
        PendingIntent pendingIntent;

        if (context != -1) {
            switch (groupID) {
                // Sound actions start at the write-settings step only when writing settings isn't
                // allowed yet; otherwise they go straight to the storage permission step.
                case CONTEXT_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(CODE_RINGTONE_PERMISSION, context);
                        } else {
                            requestWriteSettingsThen(CODE_RINGTONE_PERMISSION, context);
                        }
                    }
                    break;
                }

                case CONTEXT_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(CODE_NOTIFICATION_PERMISSION, context);
                        } else {
                            requestWriteSettingsThen(CODE_NOTIFICATION_PERMISSION, context);
                        }
                    }
                    break;
                }

                case CONTEXT_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(CODE_ALARM_PERMISSION, context);
                        } else {
                            requestWriteSettingsThen(CODE_ALARM_PERMISSION, context);
                        }
                    }
                    break;
                }

                // Shares the row's text as plain text, falling back to listening_to with the app
                // name when the item yields none.
                case CONTEXT_SHARE: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(context);

                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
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
                }

                case CONTEXT_PLAY_TRACK:
                case CONTEXT_PLAY_SINGLE: {
                    playTrackAt(context);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Downloads a cacheable, non-live item and plays it once done: the play intent for
                // AudioService names the track index, playlist id, manager prefix and title, plus
                // a PendingIntent that reloads the saved playlist file, and is itself wrapped in a
                // PendingIntent fired on completion.
                case CONTEXT_PLAY_AFTER_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(context);

                        if (item2 != null && item2.isCacheable() && !item2.trackType.isLive()) {
                            // IdGenerator.nextId gives each PendingIntent its own request code, so
                            // separate requests aren't treated by the system as one matching
                            // PendingIntent.
                            int callbackID = IdGenerator.nextId();

                            Playlist currentPlaylist = playlist;
                            final String currentTitle = item2.title;

                            intent = new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", context);
                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio596034_PlaylistManager.getPrefix());

                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.TITLE", currentTitle);
                            }

                            Intent loadIntent = Audio596034_PlaylistManager.buildLoadIntent(this, "Audio596034_playlist.json");
                            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, callbackID, intent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the cache service is started with DOWNLOAD, AUTOPLAY
                                // and the play intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            }

                            if (pendingIntent != null) {
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;
                }

                // Download only: the bound cache service is called directly, otherwise the service
                // is started with AUTOPLAY false.
                case CONTEXT_DOWNLOAD_AND_CACHE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(context);

                        if (item2 != null && item2.isCacheable() && !item2.trackType.isLive()) {
                            boolean hasCache = (audioCacheService != null);

                            if (!hasCache) {
                                intent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item2.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(context);
                        if (item2 != null) audioCacheService.cancelDownload(item2.uri);
                    }

                    break;
                }

                // Delete falls back to a DELETE intent when the cache service isn't bound.
                case CONTEXT_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(context);

                        if (item2 != null) {
                            boolean hasCache = audioCacheService != null;

                            if (!hasCache) {
                                intent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", item2.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(item2.uri);
                            }
                        }
                    }

                    break;
                }

                // Only marks the item and shows the progress dialog; onPrepareDialog starts the
                // lookup.
                case CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(context);

                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Pause and stop act only on the row that is the current track of this playlist
                // while the service holds it.
                case CONTEXT_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaylistEditable = isCurrentPlaylist && playlist.isCurrentIndex(context);

                        if (isPlaylistEditable) {
                            audioService.playlistIndex = 0;

                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                case CONTEXT_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaylistEditable = isCurrentPlaylist && playlist.isCurrentIndex(context);

                        if (isPlaylistEditable) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                // Reset progress: for the current track the service seeks to 0 and the stored
                // progress is cleared; for other tracks only the cache record is cleared, which
                // needs the bound cache service. The list is redrawn when something changed.
                case CONTEXT_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaylistEditable = isCurrentPlaylist && playlist.isCurrentIndex(context);
                        boolean hasCache = audioCacheService != null;

                        boolean listIsChanged = false;

                        if (isPlaylistEditable) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (hasCache) {
                                audioCacheService.setItemProgress(playlist.getItemUri(context), 0);
                            }
                            listIsChanged = true;
                        } else {
                            if (hasCache) {
                                audioCacheService.setItemProgress(playlist.getItemUri(context), 0);
                                listIsChanged = true;
                            }
                        }

                        if (listIsChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Share is promoted to an always-shown action with its icon, or removed when not allowed;
     * refresh stays only when needRefreshAction, and a spinner deferred by showRefreshAction
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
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
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Track info: the content view is inflated here and kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads; OK or cancel clear showingTrackInfo.
     * Getting track info: an indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling just dismisses the dialog; with one,
                        // the task is cancelled, the pending item dropped and the dialog removed
                        // so the next request creates a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For track info it fills the title and shows each of artist, album,
     * year, stream info and description with heading and divider only when its text is non-empty;
     * for the progress dialog it starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        runDialog: {
            if (id == DIALOG_TRACK_INFO) {
                // Skipped when the info was dismissed or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) break runDialog;

                // Title

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    final String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }

                // Artist
                {
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (bodyView != null) {
                            bodyView.setText(trackInfoArtist);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }

                // Album
                {
                    View headingView = trackInfoView.findViewById(R.id.album_heading);
                    View lineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (bodyView != null) {
                            bodyView.setText(trackInfoAlbum);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }

                // Year
                {
                    View headingView = trackInfoView.findViewById(R.id.year_heading);
                    View lineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (bodyView != null) {
                            bodyView.setText(trackInfoYear);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }

                // ShoutCast
                {
                    View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (bodyView != null) {
                            bodyView.setText(trackInfoShoutcast);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }

                // Description
                {
                    View headingView = trackInfoView.findViewById(R.id.description_heading);
                    View lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (bodyView != null) {
                            bodyView.setText(trackInfoDescription);
                            bodyView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a post, after the new text has been
                            // laid out, so the offset lands on the full content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        } else {
                            return;
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }

                break runDialog;
            }

            if (id == DIALOG_GETTING_TRACK_INFO) {
                // Live items use a stream lookup unless their uri equals lastBadHtml, in which
                // case empty status is shown at once; non-live items go to AssetInfoTask with a
                // descriptor from the app assets, or to LocalInfoTask with the uri.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.trackType.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Callbacks.TrackLookupListener listener = new Audio596034_TrackLookupHandler(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio596034_TrackInfoHandler(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;

                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when it is set
                                // and non-empty. Example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String relativeFolder = playlist != null ? playlist.folder : null;
                                String path = relativeFolder != null && !"".equals(relativeFolder)
                                        ? relativeFolder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, as after a restore without a lookup: the progress dialog is
                    // removed in a posted message after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; the item id of each entry is the row's playlist index.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;

    private static final int CONTEXT_PLAY_AFTER_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD_AND_CACHE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY_SINGLE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_PROGRESS = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * Permission request codes; they share the values 1 to 3 with the sound context groups but
     * serve only as request codes and pending codes.
     */
    private static final int CODE_RINGTONE_PERMISSION = 1;
    private static final int CODE_NOTIFICATION_PERMISSION = 2;
    private static final int CODE_ALARM_PERMISSION = 3;

    /**
     * Loads the banner again once the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Single reusable toast for showToast.
     */
    private Toast toast = null;

    /**
     * Cancels a running lookup and drops the pending item and service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio service with START unless a bind is done or pending, binds the cache service
     * unless bound, and registers each of the four local receivers if not already registered; the
     * controls are drawn last from whatever state is known before the connections arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.solmetix.laguminang.terbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
            // Every filter also names the default category.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services, unregisters the receivers, drops the
     * seek bar and title view, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio596034_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Saving goes through the manager, and the playlist travels in its static last-playlist slot,
     * set before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.SAVE",
                null, this, Audio596034_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596034_playlist.json");
        Audio596034_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play hands this screen's playlist to the service and plays its current index, 0 without a
     * playlist; prev and next move the service when it holds this playlist and otherwise only step
     * the screen's playlist and redraw the rows; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        final int handledID = v.getId();

        if (handledID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (handledID == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (handledID == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (handledID == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (handledID == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (handledID == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (handledID == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = getRepeatModeOrDefault();
            String message;

            switch (newMode) {
                // Off goes to single.
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;

                // Single goes to all.
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;

                // All goes to off.
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(newMode, message);
        }
    }

    /**
     * Options menu actions; items that set processed return true, and the others go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.PlaylistMode mode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                processed = true;

                // Scrolls the current track to the top of the list, or toasts no_current_track
                // when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                break;
            }

            case R.id.shuffle_mode_off: {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;
            }

            // The scroll position is saved before expanding, so refreshTrackList can restore it
            // once the new playlist arrives.
            case R.id.refresh: {
                processed = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                processed = true;
                String text = "";
                String nowPlaying;

                // Share text comes from the service's now-playing text when prepared (skipping
                // no_track), plus the uri for a remote current item; otherwise from the screen's
                // current item; with nothing, listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        text = nowPlaying;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    text = nowPlaying;
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode leaves the off entry checked.
     */
    @Override
    public boolean  onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemID = (getShuffleModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = subMenu.findItem(itemID);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemID = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(itemID);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
