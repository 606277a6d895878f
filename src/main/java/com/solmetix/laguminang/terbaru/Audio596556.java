/*
 * Drives a screen that lists a playlist of audio tracks and plays them through a bound
 * AudioService, keeping the shuffle and repeat modes in shared preferences. onCreate either builds
 * the playlist straight from resource arrays or asks Audio596556_PlaylistManager to load or expand
 * it; those results come back through PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers four local broadcast receivers, and onStop releases all of them, so
 * service calls and broadcasts only reach the screen between those two callbacks. Service state
 * reaches the control bar through AudioServiceReceiver and a one-second progress poll, while
 * CacheSyncTask brings the AudioCacheService records in line with the playlist in the background.
 * Long-pressing a track opens a context menu to set it as a ringtone, notification or alarm sound,
 * share it, show its details, or manage its cached copy.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control-bar buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which refreshList creates with this instance passed
 * three times. The playlist field is the list on screen. The service may hold that same object, an
 * equal copy, or an unrelated playlist, and most methods check which case applies before sending
 * it commands.
 */
public class Audio596556 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    /**
     * Context-menu group IDs. Each entry is added as menu.add(group, position, ...), so the group
     * ID selects the action and the item ID carries the track's row position, which
     * onContextItemSelected reads back with getItemId. onCreateItemContextMenu adds only groups 1,
     * 2, 3, 4 and 6 itself, yet onContextItemSelected still dispatches every group listed here.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACKINFO_GROUP = 6;
    private static final int MENU_PLAY_GROUP_ON_WIFI = 11;
    private static final int MENU_ADD_GROUP_ON_WIFI = 12;
    private static final int MENU_REMOVE_GROUP_ON_WIFI = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAYLIST_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESUME_GROUP = 18;
    private static final int MENU_DELETE_GROUP_ON_WIFI = 19;

    /**
     * IDs for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog. DIALOG_GETTING_TRACKINFO is the spinner shown while a lookup runs;
     * DIALOG_TRACKINFO shows the result.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume a
     * pending ringtone, notification or alarm request once the user returns.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    // Request codes for the write storage permission, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These three values have two jobs: they are stored in pendingRequestType, and they are passed
     * as the requestCode to ActivityCompat.requestPermissions. requestSetSound and
     * onRequestPermissionsResult map them to RingtoneManager types, so they must stay distinct
     * from each other and from RC_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age sent with
     * the playlist LOAD request. onCreate sends 0 instead when a track-info dialog is showing or a
     * lookup is pending.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Preference keys under which the enum name() is stored. loadShuffleMode and loadRepeatMode
     * turn the stored string back into a constant with valueOf, so renaming an enum constant
     * breaks values that were saved earlier.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Intent extra holding the row index to play as soon as the service connects or the list is
     * refreshed. The value -1, which is also the default, means no auto-play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * One checker shared by every instance of the activity. isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It is replaced when the manager delivers a loaded or
     * expanded list, and it is swapped for the service's own instance when onServiceConnected
     * finds the two are the same playlist, so both then share one index and playback state.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Because
     * onServiceDisconnected leaves it in place, code must check serviceBound as well as null when
     * the connection state matters.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheSession cacheSession;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. onStop unbinds only
     * when this flag or serviceBinding is set.
     */
    private boolean cacheBound;
    /**
     * Track row waiting for the write-settings or storage-permission round trip. It is -1 when
     * nothing is pending and is reset together with pendingRequestType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Asks for track 0 to start once both a playlist and a service are available. onCreate clears
     * it, and onServiceConnected and refreshList consume it only when autoPlayTrack is not set.
     */
    private boolean startPlayback;
    private Toast toast = null;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean playlistExpandable;
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Copied from EXTRA_AUTO_PLAY_TRACK in onCreate. It is reset to -1 as soon as
     * onServiceConnected or refreshList acts on it, so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBinding is set before each bindService call and cleared only in onStop. Together with
     * serviceBound it stops onStart from binding twice and tells onStop whether an unbind is
     * needed, even while a bind is still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One of the REQUEST_SET_* values, kept across the asynchronous settings screen and permission
     * dialogs so the request can continue afterwards. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Flipped by the blink runnable on every tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Colours for the control bar. applyThemeColors fills primaryColor from the toolbar theme or
     * from a colour it is given, then derives secondaryColor from it. Active shuffle and repeat
     * indicators get the primary tint and inactive ones the secondary tint.
     */
    private int toolbarColor;
    int accentColor = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Screen rotation read once in onCreate from the default display. It stays -1 when no display
     * is returned.
     */
    private int displayRotation = -1;

    /**
     * State of the track-info dialog. onSaveInstanceState saves all of it and onCreate reads it
     * back, so the dialog's contents and scroll position survive the activity being recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Station URL compared in isNewBadHtml. A live stream whose URL equals this value skips the
     * network lookup and shows only its title. The field is volatile because it may be read and
     * written from threads other than the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched. It is non-null from the context-menu choice until
     * showTrackInfo, a failed asset open, or a cancel clears it. While set, onSaveInstanceState
     * stores it so the lookup can be restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup that is running. It is kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Lookup
     * callbacks use it to touch dialogs and views safely from any thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh item from the options menu. It is null until onCreateOptionsMenu runs, and always
     * null when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner should run while no menu item exists yet. onCreateOptionsMenu
     * starts the spinner when it finds this set, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
     * that the manager can expand.
     */
    private boolean needRefreshAction;

    /**
     * Connection to AudioService. Each time it connects, it syncs the seek bar, puts the
     * activity's playlist and the service's playlist in agreement, and starts any requested
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is reached through a reference held by the binder. get() may return
            // null, and the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Run before the playlist reconciliation below, so the bar shows the state the service
            // had when it connected.
            updateSeekBar();

            // Restores the blinking time display when this playlist is paused in the service,
            // since blinking state is not kept across unbinding.
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // Three cases. If the service has no playlist, it gets the activity's list without
            // auto-play. If it holds an equal list, the activity adopts the service's instance and
            // points the adapter at it. Otherwise the service keeps its unrelated list.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    // After this, the activity and the service share one Playlist object, so the
                    // current index and playback state that the service changes show directly in
                    // the rows.
                    playlist = svcPlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // A requested track takes priority over the generic start request. Both flags are
                // cleared here, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback)
                {
                    playTrack(0);
                    startPlayback = false;
                }
            }

            // The icons are refreshed once the service is available, because getShuffleMode and
            // getRepeatMode can fall back on it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, merges the
     * activity-specific file into it, and starts a sync pass. On disconnect it drops the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Runs before the merge and before startCacheSync, so both of those work against the
            // selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio596556_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService itself is cleared only in onStop, after the unbind.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() { public final void run() { if (currentTimeView != null) { currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible; } } });

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Uses the shared static checker, so every instance of this activity gets the same answer.
     */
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the control bar and list, restores saved dialog and spinner state, then gets a
     * playlist in one of three ways: load it through the manager, build it directly from
     * resources, or wait for a load or expand that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596556_activity_title);

        // The music_controls stub is inflated with NO_ID, so the inflated view keeps whatever id
        // its own layout gives it rather than taking the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Button lookups are cached in fields so that updatePlayButtons can reuse them. The null
        // checks keep an earlier lookup from being repeated.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; there is no null check before setHasFixedSize is
        // called on it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once. The value is later passed to AppInfo.getAppName when share text falls
        // back to the app name.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track-info lookup was in progress at save time. Like
        // showingTrackInfo, it forces a fresh playlist load below by using a maximum age of 0.
        boolean pendingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the status line straight away, so the last title or error stays visible
            // before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // refreshAnimating is saved under "StartProgressWhenActionReady", so a spinner that
            // was running before recreation starts again once the menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The boolean read on the next line does not affect anything in this method.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play of track 0 is off on creation; only autoPlayTrack can trigger playback from
        // the intent.
        startPlayback = false;

        // When the manager is not already loading or expanding, a playlist whose track types need
        // expansion is loaded asynchronously from the JSON file. Any other playlist is built
        // synchronously from the resource arrays and shown at once. While the manager is busy, its
        // result arrives later through PlaylistManagerReceiver.
        if (!Audio596556_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596556_track_types, R.array.Audio596556_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // For example, with the track-info dialog open the maximum age is 0; otherwise it
                // is ONE_DAY, 86,400,000 ms.
                loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0 : ONE_DAY);
            }
            else
            {
                // Builds the playlist directly from the four parallel arrays of files, titles,
                // descriptions and types, using the stored shuffle and repeat modes, then shows it
                // with refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio596556/playlist_3";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio596556_track_files, R.array.Audio596556_track_titles, R.array.Audio596556_track_descriptions, R.array.Audio596556_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.playlistMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();

                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else
        {
            // After recreation, playlistExpandable and needRefreshAction were restored from the
            // bundle above; only a fresh start needs to compute them here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596556_track_types, R.array.Audio596556_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh spinner for an expand that was still running, for example one
            // started before a rotation.
            if (Audio596556_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The argument -1 asks applyThemeColors to read the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat modes are stored in this named private file, not in the per-activity
     * preferences that restoreListPosition and saveListPosition use.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solmetix.laguminang.terbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode from, in order, preferences, the activity's playlist, the service,
     * and finally SEQUENTIAL. loadShuffleMode returns null only when there are no preferences, so
     * normally the stored value, or SEQUENTIAL when nothing is stored, is what comes back.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a mode to both the activity's list and the service's list, then updates the icon,
     * stores the mode and shows the message. The service's list is shuffled only when hasSameOrder
     * says its order differs from the activity's list, or when the activity has no list.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true))
            {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit() writes synchronously, so a getShuffleMode call straight afterwards
                // reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Returns the stored constant, or SEQUENTIAL when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant of PlaylistMode.
     */
    private Playlist.PlaylistMode loadShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the drawable already shown and only applies the primary tint. SEQUENTIAL and
     * any other mode reset the shuffle drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order of fallbacks as getShuffleMode: stored value, then playlist, then service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service receives the mode before the activity's playlist does. The mode is then shown,
     * stored with a synchronous commit, and announced when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Returns the stored constant or OFF. valueOf throws for a string that is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat drawable
     * but ends up with the primary tint, so OFF and ALL_TRACKS look different only by colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the track is not
     * live, and, for a ringtone only, the device has phone service. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own toast. getSoundTypeName throws for any type other than the three
     * RingtoneManager types used by the callers.
     */
    private void startSetSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhoneServiceAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the share item permanently in the action bar when shareActionEnabled is set. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Stored so that startRefreshSpinner and stopRefreshSpinner can reach the item later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry, and any repeat mode not handled by the
     * switch falls back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.PlaylistMode currentMode = getShuffleMode();

                MenuItem selectedItem = shuffleMenu.findItem(currentMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (currentMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(menuItemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the actions it handles and passes the rest to super. The shuffle cases
     * leave handled false, so those items are also passed to super after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // The repeat entries only act when a playlist exists; without one they also fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scrolls so that the current track is at the top. An index of -1 means no track is
            // current, and a toast is shown instead.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Share text has three possible sources. When the service is prepared, it is its
            // now-playing text, followed by the URI for a remote track. Otherwise it is the
            // formatted current item of the activity's list. Failing both, it is the app name. For
            // example, now-playing "Song" on a remote track gives the listening_to text for
            // "Song", then a space, then the URI.
            case R.id.share:
                String shareString = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackNameToShare = audioService.getNowPlayingText();

                    // The placeholder no_track text is never shared as a title.
                    if (trackNameToShare != null && trackNameToShare.length() > 0 && !trackNameToShare.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, trackNameToShare);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }

                        shareString += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareString = formatTrackText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);

                handled = true;
                break;

            // Saves the scroll position first, because the expanded list replaces the adapter's
            // data and refreshList restores the position from what was saved here.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a service start command, so it reaches the running service
                    // whether or not this activity is bound to it.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of queueing
     * another toast. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the manager a playlist with only the id, source and modes set, then starts an EXPAND
     * request carrying the four resource-array IDs and the JSON file name, with saving afterwards
     * switched on. The result arrives as PLAYLIST_EXPANDED or ERROR through
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596556_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596556/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The static current playlist must be set before startService, because the manager's
        // request carries only resource IDs and options, not the list itself.
        Audio596556_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596556_track_files);
        expandIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596556_track_titles);
        expandIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596556_track_descriptions);
        expandIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596556_track_types);
        expandIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596556_playlist.json");
        expandIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request in refreshAnimating so that onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the deferred flag, even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Saves the activity's playlist to the JSON file through the manager. As with expandPlaylist,
     * the list travels through the static setter, which must be called before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.SAVE", null, this, Audio596556_PlaylistManager.class);
        saveIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596556_playlist.json");
        Audio596556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the JSON file. maxAge is sent as MAX_AGE_MILLISECS, and the outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the second of which triggers an expand.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.LOAD", null, this, Audio596556_PlaylistManager.class);
        loadIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596556_playlist.json");
        loadIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty and adds the URL for
     * remote tracks. For example, title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". A non-empty result is passed through listening_to.
     */
    private String formatTrackText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // With no artist, the album comes first. For example, album "B" and year
                        // "2001" give "Song (B, 2001)".
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // Without a title only the URL is used. With neither, the text stays empty.
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // An empty result stays empty rather than being wrapped, so callers can detect it and fall
        // back to the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * statusText is updated even when the view is missing. It is what onSaveInstanceState stores
     * and what several checks compare against the no_track placeholder.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Negative positions are ignored; any other row is started through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current in the activity's list, hands that list to the service without
     * auto-play, and sends PLAY with the row index. The item is taken from the adapter, so a
     * position the adapter cannot resolve, or a missing service, does nothing beyond setting the
     * index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes the next updateSeekBar take its "title missing"
            // branch and show the new now-playing text.
            trackTitleView = null;

            // The play intent doubles as the bind intent when the activity is not bound yet, and
            // onServiceConnected then updates the seek bar. When already bound, the bar is updated
            // here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the long-press menu for a valid row. The header is the track title, and each entry
     * carries the row position as its item ID. The ringtone entry also needs phone service. Cache
     * and player entries are added by PlaylistAdapter from the playlist and both services.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACKINFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneServiceAvailable())
            {
                menu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }

            PlaylistAdapter.addCacheAndPlayerEntries(menu, position, playlist, audioCacheService, audioService);
        }
    }

    /**
     * The item ID is the row position, and -1 is left to super. Every handled group returns true.
     * Groups not listed fall to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
            // Only records the item and opens the progress dialog; onPrepareDialog then picks and
            // starts the matching lookup task.
            case MENU_TRACKINFO_GROUP:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            // Ringtone, notification and alarm all follow the same path. If settings can be
            // written, the storage permission is checked next; otherwise the user is first sent to
            // the system write-settings screen and onActivityResult resumes the request.
            case MENU_RINGTONE_GROUP:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case MENU_NOTIFICATION_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(REQUEST_SET_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_ALARM_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(REQUEST_SET_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM, position);
                    }
                }
                break;

            // Shares the formatted text of the long-pressed track rather than the one playing,
            // falling back to the app name when the track has neither title nor URI.
            case MENU_SHARE_GROUP:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                        {
                            String shareString = formatTrackText(trackItem);

                            if (shareString.length() == 0)
                            {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. A PendingIntent for
            // AudioService PLAY is built with the row, player type 0, playlist id, the manager's
            // preference prefix, the title when present, and a second PendingIntent that reloads
            // the playlist from its JSON file. The cache service is given this to fire once the
            // download completes.
            case MENU_PLAY_GROUP_ON_WIFI:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in their extras would otherwise be
                        // matched to the same one, and the second call would return the first with
                        // its old extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        // Played by the audio service once the download has finished
                        Intent playIntent = new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio596556_PlaylistManager.getPrefsKeyPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio596556_PlaylistManager.createLoadIntent(this, "Audio596556_playlist.json");
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested by starting the service with the URI, AUTOPLAY
                            // true and the pending play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(trackItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent addToCacheAndPlayIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addToCacheAndPlayIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", trackItem.uri);
                                addToCacheAndPlayIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", true);
                                addToCacheAndPlayIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(addToCacheAndPlayIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a cacheable, non-live track for download without playing it, either directly
            // or through a DOWNLOAD intent with AUTOPLAY false.
            case MENU_ADD_GROUP_ON_WIFI:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null)
                    {
                        if (trackItem.isCacheable() && !trackItem.trackType.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri);
                            }
                            else
                            {
                                Intent addToCache = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addToCache.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", trackItem.uri);
                                addToCache.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);
                                startService(addToCache);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_REMOVE_GROUP_ON_WIFI:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service.
            case MENU_DELETE_GROUP_ON_WIFI:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                        else
                        {
                            Intent deleteFromCache = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFromCache.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", trackItem.uri);
                            startService(deleteFromCache);
                        }
                    }
                }
                break;

            case MENU_PLAY_GROUP:
            case MENU_PLAYLIST_PLAY_GROUP:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds an equal playlist and the
            // long-pressed row is its current track, so another row's menu cannot pause whatever
            // is playing.
            case MENU_PAUSE_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean playingThisPodcast = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (playingThisPodcast)
                    {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_STOP_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean playingThisPodcast = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (playingThisPodcast)
                    {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Sets the track's progress back to zero. For the row now playing, the service also
            // seeks to 0. For any other row, only the cache service's stored progress is reset,
            // which requires the cache service to be bound. The list is redrawn only when
            // something changed.
            case MENU_RESUME_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean playingThisPodcast = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (playingThisPodcast)
                    {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control-bar clicks. Play and pause go to the service. Prev and next use the service while it
     * plays this playlist and otherwise just move the selection in the activity's list. The
     * indicators switch the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands the activity's list to the service and resumes from its current
                // index, or from 0 when there is no list. It does nothing before the service
                // connects.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Switches between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts
                // as on, so a click turns shuffle off.
                case R.id.indicator_shuffle:
                    Playlist.PlaylistMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * True only when the service's playlist isSameAs the one on screen. When this is false, many
     * service broadcasts and controls are ignored or handled locally.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks up the bar again on every call, because onStop clears the field. While this playlist
     * is active it syncs the enabled state, maximum, position, time texts and title, and starts
     * the one-second poll if the service is playing. Otherwise it resets the bar, the buttons, the
     * texts and the blinking to a "no track" state.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown yet or the no_track
                    // placeholder is displayed, so a title or error already received by broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar and text then show
                    // zero. Durations are treated the same way.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist is playing; otherwise the drag just updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once per second and reschedules itself while the service reports playing.
     * It stops when playback stops or when the seek bar field is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Puts the bar and the time text back to zero when playback stops, looking the bar up again if
     * needed.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The view is looked up once and cached. A missing view is skipped silently, as in
     * setTotalTimeText.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Shows pause instead of play only when the service is playing and it is this playlist, so
     * playback of another list leaves the play button visible.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink controller, which runs the runnable that toggles the current-time text.
     */
    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Stops the blinking and leaves the time visible. Nothing happens until the time view has been
     * looked up.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A colour of -1 makes the primary colour come from the toolbar_theme attribute when it
     * resolves. The secondary colour is always recomputed from the primary, and the controls are
     * tinted to match: buttons and time texts in primary, indicators in secondary.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int paletteId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (paletteId != 0)
            {
                Context palette = ThemeUtils.getThemeContext(this, paletteId);
                primaryColor = ThemeUtils.getPrimaryTextColor(palette);
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int paletteId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (paletteId != 0)
        {
            Context palette = ThemeUtils.getThemeContext(this, paletteId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(palette, primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The toolbar colour becomes the control bar's background, and the window colour is passed on
     * as the tint source for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(windowColor);
    }

    /**
     * Stores the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with RC_WRITE_SETTINGS, and onActivityResult continues from there.
     * Cancel, back and dismiss clear the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solmetix.laguminang.terbaru"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Continues a set-sound request once settings may be written. Without storage permission it
     * shows a rationale dialog when the system suggests one, or otherwise asks directly, using the
     * request type as the request code so that onRequestPermissionsResult can map it back. With
     * the permission already granted it calls startSetSound straight away and clears the pending
     * state.
     */
    private void requestSetSound(int ringtoneType, int trackIndex)
    {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestType, which was stored at the start of this
                                // method; the negative and cancel paths clear it instead.
                                ActivityCompat.requestPermissions(Audio596556.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case REQUEST_SET_RINGTONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 (M) there is no write-settings permission to ask for, so this is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as available; only a phone type of PHONE_TYPE_NONE
     * disables the ringtone actions.
     */
    private boolean isPhoneServiceAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName = null;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A request that was interrupted arrives with an empty grantResults array and runs nothing.
     * The pending state is cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the settings screen, settings access is checked again. If it is now allowed,
     * the stored request goes through requestSetSound, which may still ask for storage permission.
     * If not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_WRITE_SETTINGS)
        {
            boolean canWrite = canWriteSettings();

            if (canWrite)
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestSetSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the row saved by saveListPosition from this activity's own preferences, defaulting to
     * the top row.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION)
            {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", scrollPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the
     * scroll position. With a service available it also starts auto-play, but only when the
     * service is stopped, or paused on a different playlist, so a track that is playing is never
     * interrupted. For example, autoPlayTrack 3 while the service plays another list does not
     * start, and the request is still cleared.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596556));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request or startPlayback, the method returns early and
                // startPlayback is left as it is.
                if (!startPlayback)
                {
                    return;
                }

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }

            startPlayback = false;
        }
    }

    // Hands the reloaded playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands a reloaded list to the service while keeping its current track selected. If the
        // service holds the activity's own object, the index is not remapped. If it holds an
        // unrelated list, the service is left untouched. Otherwise the new list's index is found
        // by matching the service's current item, first as an object and then by URI.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.debugCheck();
                if (!svcPlaylist.isSameObject(playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // The service's recorded index is trusted only when the item at that index is
                    // the item the service says is current; otherwise it is looked up again in the
                    // new list.
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem svcTrack = audioService.getCurrentItem();
                        if (svcTrack != null)
                        {
                            currentIndex = newPlaylist.indexOf(svcTrack);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(svcTrack.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the playback state lets the rows show whether the carried-over track is
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty, and a file exists at the cache
     * path for that name.
     */
    private static boolean hasCachedFile(Audio596556 activity, String fileName)
    {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that matches cache records to the playlist. Its activity field must be set
     * before execute(). It reads the activity's fields directly from the worker thread, and the
     * loops check isCancelled on every row so that onStop can end them early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio596556 activity;

        protected final Boolean doInBackground(Object... params)
        {
            boolean updated = false;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null)
            {
                // removeDeleted and addCached come from CacheSettings and decide whether records
                // are matched to files on disk and whether queued downloads are started.
                boolean removeDeleted = CacheSettings.isEnabled();
                boolean addCached = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioService svc = activity.audioService;
                    AudioCacheService cs = activity.audioCacheService;

                    boolean playlistPlaying = activity.playlist.isSameAs(svc.getPlaylist());
                    // When this playlist is not the one playing, AudioItem.empty() stands in for
                    // the current track, and the comparisons below use it in place of a real item.
                    AudioItem trackPlaying = playlistPlaying ? svc.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;

                            boolean isCurrentTrackIndex = trackItem.isSameAs(trackPlaying);

                            if (cs.hasItem(uri))
                            {
                                CacheItem cacheItem = cs.getItem(uri);

                                // A kept record stays kept only when removeDeleted is on and its
                                // file exists; otherwise the keep flag is cleared.
                                if (cacheItem.keep)
                                {
                                    if (!(removeDeleted && hasCachedFile(activity, cacheItem.fileName)))
                                    {
                                        cs.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // An unkept DOWNLOADED record is marked kept when its file
                                    // exists and removeDeleted is on; otherwise it is reset to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (removeDeleted && hasCachedFile(activity, cacheItem.fileName))
                                        {
                                            cs.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            cs.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED records of cacheable, non-live tracks are downloaded when
                                // auto-download is enabled. PLAYING or STREAMING records for
                                // anything other than the current track of this playlist are set
                                // to STOPPED.
                                if (addCached && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable())
                                    {
                                        if (!trackItem.trackType.isLive())
                                        {
                                            cs.download(trackItem.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistPlaying || !isCurrentTrackIndex)
                                    {
                                        cs.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The track that is playing gets its live state: STREAMING or PLAYING
                            // while the service plays, PAUSED while it is paused.
                            if (playlistPlaying && isCurrentTrackIndex)
                            {
                                if (svc.isPlaying())
                                {
                                    CacheItem.CacheState state = svc.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cs.setItemStatus(uri, state);
                                    updated = true;
                                }
                                else if (svc.isPaused())
                                {
                                    cs.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player only the keep and downloaded rules run, since
                    // play states cannot be checked.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.keep)
                                {
                                    if (!(removeDeleted && hasCachedFile(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (removeDeleted && hasCachedFile(activity, cacheItem.fileName))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cs = activity.audioCacheService;
            }

            return updated;
        }

        /**
         * Runs on the main thread, and the list is redrawn only when the pass changed at least one
         * record.
         */
        protected final void onPostExecute(Boolean updated)
        {
            if (!isCancelled())
            {
                if (updated && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {}
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * DIALOG_TRACKINFO inflates a view that is kept in trackInfoView, so that onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position. Closing it clears
     * showingTrackInfo. The progress dialog's cancel stops the lookup and removes the dialog so it
     * is created fresh next time, but only while a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACKINFO, each of the artist, album, year, shoutcast and description sections is
     * shown only when its text is non-empty, and the title falls back to track_has_no_title. For
     * DIALOG_GETTING_TRACKINFO, the lookup for pendingTrackItem is started here, so it runs every
     * time the dialog is shown, and again when onCreate restored a pending item after the activity
     * was recreated.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                // The scroll is posted so that it happens after the description
                                // has been laid out; before layout, scrollTo has no height to move
                                // through.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACKINFO:
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null)
                {
                    // A live stream is queried with StreamInfoTask unless its URL equals
                    // lastBadHtml, in which case the dialog shows the title alone through
                    // StreamStatus.empty().
                    if (audioItem.trackType.isLive())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;

                            Callbacks.TrackLookupListener listener = new Audio596556_TrackLookupHandler(this, audioItem);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;

                        TrackInfoListener listener = new Audio596556_TrackInfoHandler(this, audioItem);

                        // Bundled assets are opened as a file descriptor under the playlist
                        // folder, when one is set, and read by AssetInfoTask. Any other URI goes
                        // to LocalInfoTask.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String assetFileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFileName = folder + '/' + assetFileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                task.execute(afd);
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);

                                            String assetName = "assets/" + audioItem.uri;
                                            Toast.makeText(Audio596556.this, getString(R.string.asset_not_found, assetName), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
                break;

        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml equal
     * to URL "a", the URL "a" gives false and "b" gives true; a null URL always gives false.
     */
    private boolean isNewBadHtml(String stationUrl)
    {
        boolean retval = stationUrl != null && !stationUrl.equals(lastBadHtml);
        return retval;
    }

    /**
     * Clears the task and pending item at once, so onSaveInstanceState stops saving the lookup.
     * The current song is added to the title after two line breaks. The shoutcast text has five
     * lines: status, current and unique listeners, peak, max and bitrate. StreamStatus.empty() is
     * compared by identity and yields the title alone.
     */
    void showTrackInfo(final AudioItem itemToUse, final StreamStatus trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    String shoutcast = "";
                    String title = "";

                    // Each line of the title and of the shoutcast text ends with the platform line
                    // separator.
                    String eol = System.getProperty("line.separator");

                    if (trackInfo != null && trackInfo != StreamStatus.empty())
                    {
                        title = itemToUse.title;
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            title += eol + eol + trackInfo.getSongTitle();
                        }

                        // A non-zero online value selects the online status string. The current
                        // and unique listener counts share one line.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        title = itemToUse.title;
                    }

                    Audio596556.this.trackInfoTitle = title;
                    Audio596556.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for track info built here.
                    Audio596556.this.trackInfoArtist = "";
                    Audio596556.this.trackInfoAlbum = "";
                    Audio596556.this.trackInfoYear = "";
                    Audio596556.this.trackInfoDescription = itemToUse.description;
                    Audio596556.this.trackInfoScrollY = 0;

                    Audio596556.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isNewBadHtml(itemToUse.uri);
                }
            });
        }
    }

    /**
     * Saves the scroll position on every pause, so refreshList can restore it after the list is
     * rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters all four receivers and drops the
     * cached views, which also ends the progress poll. onStart rebuilds all of this.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio596556_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * On return to an expandable playlist, the manager's last status decides the next step:
     * EXPANDED runs the expansion again, and SAVED reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio596556_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * The dialog's scroll offset is read from the live view here, because the field is only
     * updated at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is under way; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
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

    /**
     * Binds the player with its START action and player type 0 unless it is already bound or
     * binding, binds the cache service, and registers the cache, player, ringtone and playlist
     * receivers on the local broadcast manager. The seek bar is then synced with whatever state is
     * already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.solmetix.laguminang.terbaru.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity is torn down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Updates the control bar from player broadcasts, ignoring them all unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.STATE");
                intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlaybackState name,
                // so the service must always send a valid state.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // When playback stops, the title is blanked only if a real title is shown,
                        // so the no_track placeholder is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the per-row play indicators follow the
                // service.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the placeholder. A non-empty text that arrives
                // after a stop, while a real title is shown, blanks the line instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.solmetix.laguminang.terbaru.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any download, delete or error broadcast redraws the rows and starts a sync pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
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
        // A new pass starts only when there is no task or the last one has finished; while one is
        // pending or running, the request is dropped.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the one on screen but
     * keeps the modes the user chose. PLAYLIST_NOT_LOADED falls back to expanding, and ERROR stops
     * the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the field is replaced, so it compares the service's list
                // with the old list. A service with no list also counts as playing this one.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio596556_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back straight away, so the file matches the modes
                    // that were just applied.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio596556_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();
            }
            else if ("com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
