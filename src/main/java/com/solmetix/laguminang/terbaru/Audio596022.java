/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar, and
 * per-track context menus that play, cache, share, show track info, or set a track as ringtone,
 * notification or alarm sound. The playlist is built at once from resource arrays, or requested
 * from Audio596022_PlaylistManager, whose broadcasts arrive in PlaylistManagerReceiver and replace
 * the playlist field. onStart binds AudioService and AudioCacheService and registers four local
 * receivers; onStop saves, cancels, unbinds and unregisters in turn. Playback and cache changes
 * come back through the receivers and CacheSyncTask. Shuffle and repeat modes persist in shared
 * preferences.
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

public class Audio596022 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean trackInfoOpen = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The running track-info lookup, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * At most one sync is started at a time; startCacheSync creates a new task only when this is
     * null or finished, and onStop cancels and drops it.
     */
    private Audio596022.CacheSyncTask cacheSyncTask;
    /**
     * The four receiver fields double as "registered" flags: onStart registers only when a field
     * is null, and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private Audio596022.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Audio596022.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it from the trackInfo fields,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Created with the activity, so posted runnables run on the main thread; it defers dialog
     * removal and display out of the dialog callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The six trackInfo strings are the sections shown by dialog 2; a null or empty value hides
     * that section. All are saved to and restored from the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info was asked for. It is set before showDialog(3) and saved as a
     * Parcelable, so a lookup interrupted by recreation is started again when the progress dialog
     * is prepared.
     */
    AudioItem pendingInfoItem;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it also makes
     * onCreate restore the playlist with a zero max age.
     */
    boolean trackInfoShowing;
    /**
     * Compared with a live item's URI by hasChangedHtml; when they match, the stream lookup is
     * skipped and an empty status is shown. Volatile so a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the track arrays go through the playlist manager. It selects the load path in
     * onCreate and the save in onStop, and it gates the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag; an
     * autoPlayTrack request takes precedence and also clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set when showRefreshAction runs before the menu has given us refreshItem;
     * onCreateOptionsMenu replays the expand once the item exists.
     */
    private boolean refreshActionPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed from the menu or the menu is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Lazily looked up. It is set to null in onStop and playTrackAt, which makes the next
     * updateSeekBar fetch the now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even without a view; it is saved in the bundle and
     * compared against the no-track string when state changes.
     */
    private String statusText;
    /**
     * Fetched again on every updateSeekBar and nulled in onStop, so it never outlives the started
     * period.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * storagePendingRequest holds the menu group (1 to 3) and storagePendingTrackIndex holds the track
     * index, until the permission flow ends.
     */
    private int storagePendingRequest;
    private int storagePendingTrackIndex;
    /**
     * audioBound is true only between onServiceConnected and disconnect or onStop. bindRequested
     * marks a bind in flight so onStart does not bind a second time before the connection arrives.
     */
    private boolean audioBound;
    private boolean bindRequested;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId; share code passes it to
     * AppInfo.getAppName for the fallback text.
     */
    int trackIndexOnStart;
    private PlayerType playerType;
    private Audio596022.AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy;
     * code in this class checks it for null before use.
     */
    private AudioService audioService;
    private Audio596022.SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast;
    /**
     * swatchColor holds the toolbar title color from onToolbarSwatchReady. The two button colors
     * start at a fixed value and are replaced by applyThemeColors, which onCreate calls at once.
     */
    private int swatchColor;
    private int activeColor;
    private int inactiveColor;
    /**
     * These feature flags are all set to true in the constructor. They decide which context menu
     * entries onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed;
    private boolean cacheBound;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareAsAction;
    /**
     * Toggled on each blink tick; the value before the toggle decides whether the current time is
     * shown or hidden.
     */
    private boolean blinkVisible;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. The service
     * connection or refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * The service connections are created once in the constructor and reused for every bind and
     * unbind, which unbindService requires.
     */
    private ServiceConnection audioConnection;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection cacheConnection;
    private BlinkController blinkTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheSession cacheInfo;
    /**
     * Posted on the seek bar; it posts itself again every second while the service is playing, so
     * pausing ends the loop.
     */
    private Runnable progressRunnable;

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String analyticsEventName() {
        String event_name = "Audio".toLowerCase() + "_event";
        return event_name;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596022_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The toolbar's parent is reachable only when the shared checker finds a "material" parent for
     * this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the -1 sentinels and defaults, and builds the connections and runnables. Nothing here
     * touches views or services, because neither exists before onCreate.
     */
    public Audio596022() {
        super();
        this.trackIndexOnStart = -1;
        this.storagePendingRequest = -1;
        this.storagePendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.blinkVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is expected to be a ServiceBinder; any other binder type would throw
                // ClassCastException here.
                ServiceBinder localBinder = (ServiceBinder)service;
                Audio596022.this.audioService = (AudioService)localBinder.serviceReference.get();
                Audio596022.this.audioBound = true;
                // The seek bar is refreshed first, because until now it showed the "no track"
                // state that onStart drew while unbound.
                Audio596022.this.updateSeekBar();
                // When the service is paused on this playlist, blinking stops so the paused time
                // stays visible.
                if(Audio596022.this.audioService != null && Audio596022.this.isPlayingCurrentPlaylist() && Audio596022.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio596022.this.blinkTask != null) {
                    Audio596022.this.blinkTask.stop();
                }

                if(Audio596022.this.playlist != null && Audio596022.this.audioService != null) {
                    Playlist servicePlaylist = Audio596022.this.audioService.getPlaylist();
                    // Three cases. If the service holds a non-empty list that isSameAs ours, we
                    // adopt its instance so its index and state carry over. If it holds nothing or
                    // an empty list, it gets ours. A different non-empty list is left untouched.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio596022.this.playlist.isSameAs(servicePlaylist)) {
                            Audio596022.this.playlist = servicePlaylist;
                            Audio596022.this.audioService.playlistIndex = 0;
                            Audio596022.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio596022.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio596022.this.audioService.setPlaylist(Audio596022.this.playlist);
                        Audio596022.this.audioService.playlistIndex = 0;
                        Audio596022.this.audioService.setAutoPlay(false);
                    }

                    // A pending auto-play index wins over a pending refresh. Both flags are
                    // cleared after use, so a track is started at most once per connection.
                    if(Audio596022.this.autoPlayTrack >= 0) {
                        Audio596022.this.playTrackAt(Audio596022.this.autoPlayTrack);
                        Audio596022.this.autoPlayTrack = -1;
                        Audio596022.this.pendingRefresh = false;
                    } else if(Audio596022.this.pendingRefresh) {
                        Audio596022.this.playTrackAt(0);
                        Audio596022.this.pendingRefresh = false;
                    }
                }

                // The indicators are redrawn because getShuffleMode and getRepeatMode can fall
                // back to the service's modes, which are available only now.
                Audio596022.this.updateShuffleIndicator(Audio596022.this.getShuffleMode());
                Audio596022.this.updateRepeatIndicator(Audio596022.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                Audio596022.this.audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder localBinder = (ServiceBinder)service;
                Audio596022.this.audioCacheService = (AudioCacheService)localBinder.serviceReference.get();
                Audio596022.this.cacheBound = true;
                // The shared "audio_cache.dat" is selected first, and then "Audio596022_cache.dat"
                // is merged into it and deleted. The sync then reconciles the cache records with
                // the current playlist.
                Audio596022.this.audioCacheService.selectCache("audio_cache.dat");
                Audio596022.this.audioCacheService.mergeAndDeleteCache("Audio596022_cache.dat");
                Audio596022.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Clearing cacheInfo with the bound flag keeps stale cache details from being used
                // after a disconnect.
                Audio596022.this.cacheBound = false;
                Audio596022.this.cacheInfo = null;
            }
        };
        // Each tick applies the current blinkVisible value and then flips it. Starting from false,
        // the first tick hides the time, the second shows it, and so on. The view must already
        // have been fetched by setCurrentTimeText.
        this.blinkTask = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Audio596022.this.currentTimeView != null) {
                    Audio596022.this.currentTimeView.setVisibility(Audio596022.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio596022.this.blinkVisible = !Audio596022.this.blinkVisible;
                }

            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio596022.this.audioService != null && Audio596022.this.seekBar != null) {
                    int position = Audio596022.this.audioService.getPosition();
                    // A position of -1 is treated as unknown. Progress is still set to -1, which
                    // the SeekBar clamps to its minimum, and the text is reset to "0:00".
                    if(position != -1) {
                        Audio596022.this.seekBar.setProgress(position);
                        Audio596022.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio596022.this.seekBar.setProgress(position);
                        Audio596022.this.setCurrentTimeText("0:00");
                    }

                    // The loop posts again only while playing; updateSeekBar posts it again when
                    // playback resumes.
                    if(Audio596022.this.audioService.isPlaying()) {
                        Audio596022.this.seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        };
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored, so no play request is sent for them.
        if(index >= 0) {
            this.playTrackAt(index);
            Audio596022.analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the track position and its group id is the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 info. onContextItemSelected reverses this mapping.
        // Positions outside the playlist produce an empty menu.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a telephony type;
            // notification and alarm sounds need no phone.
            if(this.ringtoneAllowed && this.isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Adds the cache and player entries, which onContextItemSelected handles as groups 11
            // to 19.
            PlaylistAdapter.addCacheAndPlayerEntries(menu, position, this.playlist, this.audioCacheService, this.audioService);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio596022_activity_title);
        // The controls stub is inflated with setInflatedId(-1), which is View.NO_ID. The inflated
        // layout therefore keeps the ids from its XML, which every later findViewById for play,
        // pause, seekbar and the time views relies on.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null, because updatePlayPauseButtons may have
        // cached them already. This activity is the single click listener and dispatches on view
        // id in onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator_shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }

        ImageButton indicator_repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }

        // The adapter is not attached here; refreshList creates it once a playlist exists.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.trackIndexOnStart == -1) {
            this.trackIndexOnStart = AppInfo.getAppNameId(this);
        }

        // hasSavedTrackInfo becomes true when the info dialog was open or a lookup was in flight.
        // In that case the playlist load below uses a zero max age.
        boolean hasSavedTrackInfo = false;
        if(savedInstanceState != null) {
            hasSavedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = hasSavedTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means onPrepareDialog restarts the interrupted lookup when the
            // progress dialog is shown again.
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingInfoItem != null) {
                hasSavedTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed to the view at once, so the controls do not flash the
            // default text before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // Only the track index is taken from the intent; the service connection or refreshList
            // acts on it later.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;
        // If the manager is already loading or expanding, no second request is made; its broadcast
        // will arrive through the receiver registered in onStart. Otherwise the expandable flag
        // selects an asynchronous load from the manager or an immediate build from the resource
        // arrays.
        if(!Audio596022_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596022_track_types, R.array.Audio596022_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // reload the saved playlist if it is older than one day, unless track info is being restored
                long maxAge = !this.trackInfoShowing && !hasSavedTrackInfo?86400000L:0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio596022/playlist_12";
                Playlist.PlaylistExpander resourceBuilder = expander.withResources(this, R.array.Audio596022_track_files, R.array.Audio596022_track_titles, R.array.Audio596022_track_descriptions, R.array.Audio596022_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start with the manager busy, the flags are recomputed from resources;
            // after recreation, the values restored from the bundle stand.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596022_track_types, R.array.Audio596022_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio596022_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; only the rotation is kept from the display.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the toolbar theme's text colors; onToolbarSwatchReady
        // may call it again with a real color.
        this.applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The AudioService bind is requested once per started period. The flags argument 1 is
        // Context.BIND_AUTO_CREATE, so binding creates the service if needed, and the result
        // arrives in audioConnection.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.solmetix.laguminang.terbaru.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }

        // The cache service is bound again only when the previous binding was released, which
        // onStop does by clearing cacheBound.
        if(!this.cacheBound) {
            this.bindService(new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter filter;
        // The receivers use LocalBroadcastManager, so they see only broadcasts sent inside this
        // app's process. The actions listed must match the strings the services broadcast.
        if(this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
            filter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new Audio596022.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.solmetix.laguminang.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio596022.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio596022.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio596022.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // This first call usually runs before the service is connected and draws the idle state;
        // onServiceConnected calls it again.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or
        // expanding, which would produce a save of its own.
        if(this.playlistExpandable && !Audio596022_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // An unbind is issued for a pending bind too, since bindService was already called even if
        // onServiceConnected never ran.
        if(this.audioBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next onStart looks them up again, and the refresh action is
        // collapsed since no manager broadcasts arrive while stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Only the info lookup is cancelled here; the sync task and the bindings were already
        // handled in onStop.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position is stored on every pause so restoreListPosition can return to
        // it.
        this.saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being handed over across a configuration change; onPause
        // resets it.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On a restart, an expandable playlist is refreshed from the manager's last status.
        // EXPANDED expands again; SAVED reloads the file if it is less than a day old.
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio596022_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle keys written here must match those read in onCreate, including the
        // "LastBad7Html" spelling.
        if(this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is captured only while the info dialog is open; otherwise no offset is
        // written and onCreate falls back to 0.
        if(this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshActionPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestWriteSettingsThenSet. The result code is ignored because
        // canWriteSettings is checked again; on success the storage step follows with the
        // remembered group and track.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.storagePendingRequest != -1 && this.storagePendingTrackIndex != -1) {
                    this.requestStorageThenSet(this.storagePendingRequest, this.storagePendingTrackIndex);
                }
            } else {
                this.storagePendingRequest = -1;
                this.storagePendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar with its icon; without
        // shareAsAction the item is removed.
        if(this.shareAsAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if(itemShare != null) {
                itemShare.setShowAsAction(2);

                if(itemShare != null) {
                    itemShare.setShowAsAction(2);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible. A show requested earlier is
        // replayed now that the item exists.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshActionPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display, the submenu entries matching the stored shuffle and repeat modes
        // are checked.
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if(shuffleOption != null) {
            SubMenu shuffleMenu = shuffleOption.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if(repeatSubmenu != null) {
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                // Off is the default, so any mode not matched below checks the off item.
                int repeatItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatSubmenu.findItem(repeatItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with player type 0.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio596022.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // While the service plays this playlist, prev and next are sent to the service.
                // Otherwise only the local current index moves and the rows are redrawn, so no
                // audio starts.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean beenProcessed = false;
        int itemId = item.getItemId();
        // Jumps the list to the current track, with a toast when no track is current.
        if(itemId == R.id.goto_current_track) {
            if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            beenProcessed = true;
        } else if(itemId == R.id.refresh) {
            // Refresh saves the scroll position first, so the rebuilt list can return to it after
            // expansion.
            this.saveListPosition();
            this.expandPlaylist();
            Audio596022.analyticsEventName();
            this.getActivityTitleForAnalytics();
            beenProcessed = true;
        } else if(itemId == R.id.repeat_mode_all) {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                beenProcessed = true;
            }
        } else if(itemId == R.id.repeat_mode_off) {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                beenProcessed = true;
            }
        } else if(itemId == R.id.repeat_mode_single) {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                beenProcessed = true;
            }
        } else if(itemId == R.id.share) {
            // Share text prefers the service's now-playing text, plus a space and the URI for
            // remote items; the no-track string does not count. Without a prepared service,
            // describeItem of the local current track is used. An empty result falls back to the
            // app name.
            String shareText = "";
            if(this.audioService != null && this.audioService.isPrepared()) {
                String title = this.audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, title);
                }

                AudioItem which = this.audioService.getCurrentItem();
                if(which != null && which.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + which.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.describeItem(this.playlist.getCurrentItem());
            }

            String subject = shareText.length() == 0
                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.trackIndexOnStart))
                    : shareText;

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", subject);
            this.startActivity(shareIntent);
            beenProcessed = true;
        } else if(itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if(itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if(itemId == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }

            beenProcessed = true;
        }

        return beenProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;
        switch(item.getGroupId()) {
            // Groups 1 to 3 share one path: without write-settings access, the user is first sent
            // to grant it, and then the storage permission is checked before the sound is set.
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestStorageThenSet(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestStorageThenSet(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestStorageThenSet(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                // Group 4 shares one track by its describeItem text, with the app-name fallback
                // when that text is empty.
                if(this.shareAllowed) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if(shareItem != null) {
                            String shareText = this.describeItem(shareItem);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.trackIndexOnStart));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Group 6 stores the item and opens the progress dialog; its onPrepareDialog starts
            // the actual lookup.
            case 6:
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if(infoItem != null) {
                        this.pendingInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Group 11 downloads and then plays. A PLAY intent for this track, with the playlist
            // id, manager prefix, optional title and a pending load intent, is wrapped in a
            // PendingIntent that the cache service fires after the download. Live or non-cacheable
            // items are skipped.
            case 11:
                if(this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if(cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLive()) {
                        // Each PendingIntent gets its own IdGenerator request code, so two
                        // requests do not match and replace each other.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio596022_PlaylistManager.getPackagePrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio596022_PlaylistManager.createLoadIntent(this, "Audio596022_playlist.json");
                        playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested with a DOWNLOAD intent that carries the
                            // autoplay PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(cacheItem.uri, false, true, playPendingIntent);
                            } else {
                                serviceIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(serviceIntent);
                            }

                            Audio596022.analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads only, with autoplay off; live and non-cacheable items are skipped
            // the same way.
            case 12:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service, since no intent-based path is offered.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if(cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemId);
                Audio596022.analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop are sent only when the chosen row is the current track of the
                // playlist the service holds; other rows do nothing.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playlistIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playlistIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 rewinds. For the service's current track it seeks to 0 and clears the
            // stored progress; for any other track only the stored progress is cleared, which
            // needs the cache service. The rows are redrawn only if something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if(deleteItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            serviceIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", deleteItem.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their guards blocked the action, so the superclass
        // never sees them.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the track info; dismissing it by OK or cancel clears trackInfoShowing
            // so it is not restored again.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio596022.this.trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio596022.this.trackInfoShowing = false;
                            }
                        })
                        .create();
            // Dialog 3 is the indeterminate wait shown while info loads. Cancelling it cancels the
            // task and removes the dialog, so the next showDialog(3) creates and prepares a fresh
            // one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio596022.this.infoTask != null) {
                            Audio596022.this.infoTask.cancel(true);
                            Audio596022.this.infoTask = null;
                            Audio596022.this.pendingInfoItem = null;
                            Audio596022.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2); it rebuilds the five sections from the fields, hiding the
        // heading, line and text of any empty section.
        if(id == 2) {
            if(this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or null title shows the "no title" string instead of hiding the
                    // section.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted because scrollTo on a ScrollView that has not laid
                        // out its new text yet would be lost.
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio596022.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem infoItem = this.pendingInfoItem;
            if(infoItem != null) {
                // Live streams use a StreamInfoTask unless their URI equals lastBadHtml, in which
                // case an empty status is shown at once.
                if(infoItem.trackType.isLive()) {
                    if(this.hasChangedHtml(infoItem.uri)) {
                        this.pendingInfoItem = infoItem;
                        Callbacks.TrackLookupListener streamListener = new Audio596022_TrackLookupHandler(this, infoItem);
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        this.infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, StreamStatus.empty());
                    }
                } else {
                    this.pendingInfoItem = infoItem;
                    TrackInfoListener infoListener = new Audio596022_TrackInfoHandler(this, infoItem);
                    // For an asset, the file is opened relative to the playlist folder. A folder
                    // of "music" and a URI of "a.mp3" open "music/a.mp3"; a null or empty folder
                    // opens "a.mp3" as is.
                    if(infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        this.infoTask = task;

                        try {
                            String path = infoItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String localUri = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(localUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio596022.this.showTrackInfo(infoItem, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(infoListener);
                        this.infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio596022.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
        // A title color of -1 means no swatch, and the controls keep their background; the button
        // color is passed on either way, where -1 selects the theme colors.
        if(titleColor != -1) {
            this.swatchColor = titleColor;

            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(buttonColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    private void applyThemeColors(int color) {
        int toolbarTheme;
        // With -1, the active color comes from the toolbar theme's primary text color, provided
        // the theme attribute resolves. The inactive color is the theme's secondary text color, or
        // the active color when no theme is found.
        if(color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)this.findViewById(R.id.pause);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeDisplay = (TextView)this.findViewById(R.id.time_current);
        if(timeDisplay != null) {
            timeDisplay.setTextColor(this.activeColor);
        }

        playImage = (ImageView)this.findViewById(R.id.prev);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)this.findViewById(R.id.next);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive color; updateShuffleIndicator
        // and updateRepeatIndicator recolor them by mode.
        playImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(playImage != null) {
            playImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(playImage != null) {
            playImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeDisplay = (TextView)this.findViewById(R.id.time_total);
        if(timeDisplay != null) {
            timeDisplay.setTextColor(this.activeColor);
        }

    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. Album "A", artist
     * "B" and year "1999" give "Song (A, B, 1999)", and artist and year alone give "Song (B,
     * 1999)". Remote items get a space and the URI appended, and a missing title falls back to the
     * URI. The result is wrapped in the listening_to string, or is "" when nothing was found.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.isRemote()) {
                    shareText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return shareText.length() == 0 ? "" : this.getString(R.string.listening_to, shareText);
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE and 0 is PHONE_TYPE_NONE. A device without a
     * TelephonyManager is still treated as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED; read-only or missing storage fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view, or remembers the request in refreshActionPending
     * when the menu has not been built yet.
     */
    private void showRefreshAction() {
        boolean waitForAction = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waitForAction = false;
        }

        this.refreshActionPending = waitForAction;
    }

    private void hideRefreshAction() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshActionPending = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop nulls it. Without a service
        // holding this playlist, everything is reset to the idle no-track state with blinking
        // time.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    // The seek bar's range is the track duration, in the same units the service
                    // reports positions in. A duration of 180000 with a position of 65000 puts the
                    // thumb a little over a third of the way.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text was
                    // set, or the text is still the no-track string, so an error message already
                    // shown survives.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int totalTime = this.audioService.getDuration();
                    this.setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // The once-a-second progress loop is restarted only while audio is actually
                    // playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. The time text follows the thumb either way.
                        if(fromUser && Audio596022.this.audioService != null) {
                            if(Audio596022.this.isPlayingCurrentPlaylist()) {
                                Audio596022.this.audioService.seekTo(progress);
                            }

                            Audio596022.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * "Playing" here means only that the service holds a playlist that isSameAs ours; the service
     * may be paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The stored preference wins. It defaults to SEQUENTIAL when nothing is saved, so the playlist
     * and service are consulted only if no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Asks the manager service to read the JSON file, rejecting it when older than maxAgeMsecs.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.action.LOAD", (Uri)null, this, Audio596022_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596022_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        this.startService(intent);
    }

    /**
     * Builds a template playlist with the current modes and hands it to the manager through its
     * static setCurrentPlaylist. The intent then passes the four array resource ids and asks the
     * manager to save after expanding. The refresh action stays expanded until the manager reports
     * EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio596022_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596022/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio596022_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596022_track_files);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596022_track_titles);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596022_track_descriptions);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596022_track_types);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596022_playlist.json");
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * restores the saved scroll position.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio596022));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so a track is started when the service is stopped, or
                // when it is paused on some other playlist. autoPlayTrack is cleared even when
                // nothing was started.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh, nothing is played and pendingRefresh is left
                // untouched.
                if(!this.pendingRefresh) {
                    return;
                }

                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // These preferences hold the shuffle and repeat modes; list position uses the activity's
        // own preferences file instead.
        return this.getSharedPreferences("com.solmetix.laguminang.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a constant name, so
        // only mode.name() values may be written under these keys.
        return prefs != null
                ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreListPosition() {
        // 0 is MODE_PRIVATE for the activity's own file; a missing "listIndex" scrolls to the top.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListPosition() {
        if(this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. commit writes synchronously,
            // so the values are on disk before onPause returns.
            int firstCompleteVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstCompleteVisibleItem == -1) {
                firstCompleteVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstCompleteVisibleItem);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Earlier versions grant the permission at
        // install, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen. -1 is
     * BUTTON_POSITIVE and launches it with request code 50 for onActivityResult. -2,
     * BUTTON_NEGATIVE, and a cancel clear the pending request.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        this.storagePendingRequest = type;
        this.storagePendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int result) {
                switch (result) {
                    case -2:
                        Audio596022.this.storagePendingRequest = -1;
                        Audio596022.this.storagePendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solmetix.laguminang.terbaru"));
                        Audio596022.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio596022.this.storagePendingRequest = -1;
                        Audio596022.this.storagePendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio596022.this.storagePendingRequest = -1;
                Audio596022.this.storagePendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Request codes equal the group number, so onRequestPermissionsResult can tell which sound
     * type to set. When the platform asks for a rationale, a confirm dialog comes first. When the
     * permission is already granted (0 is PERMISSION_GRANTED), the sound is set at once and the
     * pending state cleared.
     */
    private void requestStorageThenSet(int type, int trackIndex) {
        this.storagePendingRequest = type;
        this.storagePendingTrackIndex = trackIndex;
        int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(writePermission != 0) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            } else {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int result) {
                        switch (result) {
                            case -2:
                                Audio596022.this.storagePendingRequest = -1;
                                Audio596022.this.storagePendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio596022.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio596022.this.storagePendingRequest);
                                break;
                            default:
                                Audio596022.this.storagePendingRequest = -1;
                                Audio596022.this.storagePendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio596022.this.storagePendingRequest = -1;
                        Audio596022.this.storagePendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
        } else {
            switch (type) {
                case 1:
                    this.setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.storagePendingRequest = -1;
            this.storagePendingTrackIndex = -1;
        }

    }

    /**
     * One listener serves both buttons, so callers switch on the button constant they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used in requestStorageThenSet. storagePendingTrackIndex
     * holds the track index there. The pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.storagePendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.storagePendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.storagePendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.storagePendingRequest = -1;
        this.storagePendingTrackIndex = -1;
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, track not live, and
     * for ringtones a phone. Only then is SetRingtoneService started with the item, folder and
     * RingtoneManager type. Each failed check shows its own toast.
     */
    private void setAudioAs(int pos, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(pos)) {
                    selectedItem = this.playlist.getItem(pos);
                }

                if(selectedItem != null) {
                    if(selectedItem.trackType.isLive()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * The local current index moves even when nothing can be played. Playing needs the adapter's
     * item at pos and a connected service, which gets the playlist and a play intent for that
     * index.
     */
    private void playTrackAt(int pos) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem listItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if(listItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", pos);
            this.startService(intent);
            // Nulling the cached title view makes updateSeekBar fetch the new now-playing text.
            this.trackTitleView = null;
            // If the connection has gone, the same play intent is used to bind again.
            // onServiceConnected then refreshes the seek bar; otherwise it is refreshed here.
            if(!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at its cache
     * path exists.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * When the service holds a different object that isSameAs the new playlist, the service's
     * current track is carried over. Its own index is kept while it still points at the playing
     * item. Otherwise the new list is searched by item, then by URI, and a miss gives -1, which is
     * not applied.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.debugCheck();
                if(!servicePlaylist.isSameObject(this.playlist)) {
                    // A service list that is not the same as the new one makes the method return
                    // without handing over the new playlist.
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list's index 2 no longer matches the playing item and that
                    // item sits at index 4 of the new list, indexOf finds 4 and the new list
                    // starts at 4.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the service already holds this very
                // object, so list rows reflect the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistIndex = 0;
        }
    }

    /**
     * Package-private so other code in the package can deliver a lookup result. The work is posted
     * so the wait dialog is removed and the info dialog shown on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio596022.this.removeDialog(3);

                    // With stream data, the title is the item title, a blank line and the song
                    // title, for example "Radio", line separator twice, then "Tune". The Shoutcast
                    // block lists online state, listeners, peak, maximum and bitrate, one per
                    // line.
                    if(trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(trackInfo.getSongTitle().length() > 0) {
                            Audio596022.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            Audio596022.this.trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online.
                        int resId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String onlineStatus = Audio596022.this.getString(resId);
                        String currentListeners = Audio596022.this.getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = Audio596022.this.getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        String maxListeners = Audio596022.this.getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        String bitRate = Audio596022.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        Audio596022.this.trackInfoShoutcast = onlineStatus + lineSeparator + currentListeners + lineSeparator
                                + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
                    } else {
                        Audio596022.this.trackInfoTitle = item.title;
                        Audio596022.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so the dialog shows only the title,
                    // the Shoutcast block when present, and the item's description.
                    Audio596022.this.trackInfoArtist = "";
                    Audio596022.this.trackInfoAlbum = "";
                    Audio596022.this.trackInfoYear = "";
                    Audio596022.this.trackInfoDescription = item.description;

                    Audio596022.this.trackInfoScrollY = 0;
                    Audio596022.this.trackInfoShowing = true;
                    Audio596022.this.showDialog(2);
                    Audio596022.this.hasChangedHtml(item.uri);
                }
            });
        }

    }

    private boolean hasChangedHtml(String html) {
        // A null lastBadHtml makes every non-null URI count as changed; a null URI never does.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The local playlist gets the mode and, for SHUFFLE, a new shuffle. The service's list gets
     * the mode too, but is shuffled only when hasSameOrder says its order differs from the local
     * list.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMsg) {
        if(this.playlist != null) {
            this.playlist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean reshuffle;
                if(this.playlist != null) {
                    reshuffle = !serviceList.hasSameOrder(this.playlist);
                } else {
                    reshuffle = true;
                }

                if(reshuffle) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // The mode is persisted, so later getShuffleMode calls return it; a null or empty toast
        // message keeps the menu paths silent.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * The mode goes to the service, the local playlist and the preferences, so all three agree
     * whichever one later code consults.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * Looks the view up lazily on first use; when the layout has none, the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text is kept for saved state even
        // without a view.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * SEQUENTIAL resets the plain shuffle icon in the inactive color. SHUFFLE keeps the current
     * drawable and switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            int colorId;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = this.inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = this.activeColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            int colorId;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = this.activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queuing behind
     * each other.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this activity's playlist; exactly one of the two
        // buttons is visible after each call.
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Blinking works only once setCurrentTimeText has fetched the time view; both methods leave
     * the view visible when they return.
     */
    private void startBlinking() {
        if(this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void stopBlinking() {
        if(this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is passed through the manager's static holder before the SAVE intent starts;
     * the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.action.SAVE", (Uri)null, this, Audio596022_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596022_playlist.json");
        Audio596022_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service is re-pointed at the loaded
                // list only when it exists and holds no playlist, or one that isSameAs the old
                // local list.
                boolean attachToService = true;
                if(Audio596022.this.audioService == null
                        || Audio596022.this.audioService.getPlaylist() != null && !Audio596022.this.audioService.getPlaylist().isSameAs(Audio596022.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio596022.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio596022.this.getShuffleMode();
                Playlist loaded = Audio596022_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    // The loaded list takes the stored modes, inherits the service's current
                    // track, and is shown and saved again.
                    Audio596022.this.playlist = loaded;
                    Audio596022.this.playlist.repeatMode = repeatMode;
                    Audio596022.this.playlist.playlistMode = shuffleMode;
                    Audio596022.this.attachPlaylistToService(Audio596022.this.playlist);
                    Audio596022.this.refreshList();
                    Audio596022.this.updateShuffleIndicator(Audio596022.this.getShuffleMode());
                    Audio596022.this.updateRepeatIndicator(Audio596022.this.getRepeatMode());
                    Audio596022.this.savePlaylist();
                    if(attachToService) {
                        Audio596022.this.audioService.setPlaylist(Audio596022.this.playlist);
                        Audio596022.this.audioService.playlistIndex = 0;
                    }

                    Audio596022.this.updateSeekBar();
                    if(Audio596022.this.audioService != null && Audio596022.this.isPlayingCurrentPlaylist()
                            && Audio596022.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            && Audio596022.this.blinkTask != null) {
                        Audio596022.this.blinkTask.stop();
                    }
                }
            } else if("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio596022.this.expandPlaylist();
            } else if("com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if(Audio596022.this.audioService == null
                        || Audio596022.this.audioService.getPlaylist() != null && !Audio596022.this.audioService.getPlaylist().isSameAs(Audio596022.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio596022.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio596022.this.getShuffleMode();
                Playlist expanded = Audio596022_PlaylistManager.getCurrentPlaylist();
                // Same steps as after a load but without saving, because expandPlaylist asked the
                // manager to save after expanding. The refresh action is collapsed even when no
                // playlist came back.
                if(expanded != null) {
                    Audio596022.this.playlist = expanded;
                    Audio596022.this.playlist.repeatMode = repeatMode;
                    Audio596022.this.playlist.playlistMode = shuffleMode;
                    Audio596022.this.attachPlaylistToService(Audio596022.this.playlist);
                    Audio596022.this.refreshList();
                    Audio596022.this.updateShuffleIndicator(Audio596022.this.getShuffleMode());
                    Audio596022.this.updateRepeatIndicator(Audio596022.this.getRepeatMode());
                    if(attachToService) {
                        Audio596022.this.audioService.setPlaylist(Audio596022.this.playlist);
                        Audio596022.this.audioService.playlistIndex = 0;
                    }
                }

                Audio596022.this.hideRefreshAction();
            } else if(!"com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the screen, by collapsing the refresh action.
                String statusString = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio596022.this.hideRefreshAction();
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
            // Any cache broadcast redraws the rows and starts a resync, which is skipped while a
            // previous sync is still running.
            RecyclerView.Adapter adapter = Audio596022.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Audio596022.this.startCacheSync();
        }
    }

    /**
     * Brings the cache records of the tracks up to date, unless a run is still going.
     */
    private void startCacheSync() {
        // A new task is made for each run because an AsyncTask instance can execute only once; the
        // activity reference is set before execute so doInBackground can read it.
        if(this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.cacheSyncTask = new Audio596022.CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback does not change this screen.
            if (!Audio596022.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.STATE");
                intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, and blinks a reset
                    // "0:00" until playing starts.
                    case Preparing:
                        if (Audio596022.this.audioService != null) {
                            Audio596022.this.setTrackTitle(Audio596022.this.audioService.getNowPlayingText());
                        }
                        Audio596022.this.updatePlayPauseButtons(true);
                        Audio596022.this.startBlinking();
                        if (Audio596022.this.seekBar != null) {
                            Audio596022.this.seekBar.setProgress(0);
                        }
                        Audio596022.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the time and shows play. The title is blanked unless it is
                    // already the no-track text.
                    case Stopped:
                        if (Audio596022.this.seekBar == null) {
                            Audio596022.this.seekBar = (SeekBar) Audio596022.this.findViewById(R.id.seekbar);
                        }
                        if (Audio596022.this.seekBar != null) {
                            Audio596022.this.seekBar.setProgress(0);
                        }
                        Audio596022.this.setCurrentTimeText("0:00");
                        Audio596022.this.updatePlayPauseButtons(false);
                        Audio596022.this.startBlinking();
                        if (Audio596022.this.statusText != null && !Audio596022.this.statusText.equals(Audio596022.this.getString(R.string.no_track))) {
                            Audio596022.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full seek bar refresh, which restarts the progress loop, and
                    // shows steady time.
                    case Playing:
                        Audio596022.this.updateSeekBar();
                        Audio596022.this.updatePlayPauseButtons(true);
                        Audio596022.this.stopBlinking();
                        break;
                    // Paused shows play and stops blinking, so the frozen position stays visible.
                    case Paused:
                        Audio596022.this.updatePlayPauseButtons(false);
                        if (Audio596022.this.blinkTask != null) {
                            Audio596022.this.stopBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-track play indicators
                // follow the service.
                RecyclerView.Adapter adapter = Audio596022.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio596022.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.SEEK_POSITION", 0);
                    Audio596022.this.seekBar.setProgress(seekPosition);
                    Audio596022.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. While the service is stopped, a real
                // text is replaced by a blank unless the no-track string is already shown.
                String trackTitle = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio596022.this.getString(R.string.no_track);
                } else if (Audio596022.this.audioService != null && Audio596022.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio596022.this.statusText != null && !Audio596022.this.statusText.equals(Audio596022.this.getString(R.string.no_track))) {
                    trackTitle = "";
                }
                Audio596022.this.setTrackTitle(trackTitle);
            } else if (!"com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solmetix.laguminang.terbaru.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the message; TRACK_CHANGED needs no
                // handling here.
                String message = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio596022.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles the cache service's record of each playlist item
     * with the files and the playback state. It returns whether any record changed, so the main
     * thread redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596022 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean downloadEnabled = CacheSettings.isEnabled();
                boolean keepOnDisk = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Outside the current playlist, every check of the current item below is also
                    // gated on isCurrentPlaylist, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // The loop stops as soon as the task is cancelled, which onStop does.
                    for(int pos = 0; pos < count && !this.isCancelled(); ++pos) {
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A kept item loses its keep flag when caching is disabled or its
                                // file is gone. A downloaded but unkept item gains the flag if its
                                // file exists, or is reset to NONE otherwise.
                                if(cacheItem.keep) {
                                    if(!(downloadEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(downloadEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // downloaded. Items marked PLAYING or STREAMING that are not the
                                // service's current track are set to STOPPED.
                                if(keepOnDisk && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.trackType.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while audio runs, or
                            // PAUSED. A stopped service leaves its record as it is.
                            if(isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the keep and downloaded reconciliation
                    // runs; play states are left alone.
                    int count = this.activity.playlist.size();

                    for(int pos = 0; pos < count && !this.isCancelled(); ++pos) {
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // For example, a kept item with caching enabled and its file
                                // present is skipped; with the file missing its flag is cleared
                                // and changed becomes true.
                                if(cacheItem.keep) {
                                    if(downloadEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(downloadEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object v) {
            // The Boolean from doInBackground is unboxed; nothing is redrawn after cancellation or
            // when no record changed.
            Boolean result = (Boolean)v;
            if(!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
