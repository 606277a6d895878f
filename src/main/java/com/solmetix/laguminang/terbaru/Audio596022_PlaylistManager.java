/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each result through LocalBroadcastManager. The static currentPlaylist links
 * the steps: a successful load sets it, expand reads it and replaces it with the expanded
 * playlist, and save writes it to a file. setStatus keeps each stage both in a volatile field and
 * in SharedPreferences, so other components can query progress through the static getters without
 * a reference to the service. Cancel requests are picked up in onStartCommand on the main thread
 * while the worker may be busy; they set flags that the worker checks after loading or expanding.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596022_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; extras use the separate extraPrefix below, so the two
     * name sets never collide.
     */
    private static final String packagePrefix = "com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager.";

    private static final String extraPrefix = "com.solmetix.laguminang.terbaru.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the STATUS
     * key.
     */
    private static final String preferencesName = "com.solmetix.laguminang.terbaru.Audio596022.PlaylistManager";

    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = packagePrefix + "action.LOAD";
    private static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";
    private static final String ACTION_SAVE = packagePrefix + "action.SAVE";
    private static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";

    /**
     * Receivers filter on these actions; each carries EXTRA_FILENAME, EXTRA_STATUS or the playlist
     * id extra, depending on the outcome.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    /**
     * Maximum playlist file age in milliseconds; 0 or less turns the staleness check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix  + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    /**
     * volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes status on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save, and expander of the current expansion; kept in fields so
     * cancellation from the main thread can reach them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives the service instance between intents; load and expand
     * replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    public Audio596022_PlaylistManager() {
        super("Audio596022_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio596022_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPackagePrefix() {
        return packagePrefix;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component; UNKNOWN when
     * nothing was stored yet. valueOf throws IllegalArgumentException if the stored text names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 means loadPlaylist skips the age test, so a file of any timestamp loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // IntentService implementations

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it from onHandleIntent, which runs only
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ensure any loading/expanding is cancelled if the service is being destroyed
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String actionName = intent.getAction();

            if (ACTION_LOAD.equals(actionName)){

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is one day in milliseconds; intents from
                // createLoadIntent always carry 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                Intent broadcastIntent;

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The expander checked here can be the one left from an earlier expand on this
                    // instance, and the cancelled flag never resets, so one cancel makes each
                    // later load on this instance report CANCELLED_LOADING.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the newly loaded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(actionName)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or expand; without one it fails
                // with ERROR_EXPANDING.
                Playlist playlistToBeExpanded = currentPlaylist;
                Playlist expandedPlaylist = null;

                Intent broadcastIntent;

                if (playlistToBeExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The four ids must name string-array resources; their arrays go to expand
                    // together, so they are meant to line up entry by entry.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String playlistId = playlistToBeExpanded.id;

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The metadata copied below is carried over so the expanded playlist
                            // keeps the source playlist's creator, annotation, info and image.
                            this.expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);

                            if (this.expander != null) {

                                // get track arrays from resources
                                //
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.creator = playlistToBeExpanded.creator;
                                this.expander.annotation = playlistToBeExpanded.annotation;
                                this.expander.info = playlistToBeExpanded.info;
                                this.expander.image = playlistToBeExpanded.image;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // exception handling - cancelled or null expanded playlist
                    //
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        // successful expand.
                        //
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before receivers get
                        // the broadcast, and the save (if requested) comes last.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save expanded playlist
                        //
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(actionName)) {
                // Status is set to SAVING before savePlaylist so that onDestroy does not cancel
                // the file while it is being written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(actionName)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, unlike
        // onHandleIntent, which waits in the queue. The flags set here can therefore stop work
        // that is already running. The cancel intent is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() with no start id stops the service regardless of queued intents, which
            // leads to onDestroy.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // private/internal methods
    //

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the preference copy serves getStatus callers elsewhere.
        this.status = status;
        putStatus(Audio596022_PlaylistManager.STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call right
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; otherwise it returns null and
     * leaves the reason in status. A cancelled load changes nothing here, so status stays LOADING
     * and onHandleIntent detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus = null;
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistFile != null) {

            try {
                // The time is taken before loading, so a slow load does not push the file's age
                // past maxAge.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // cancelled or failed: nothing loaded
                    newStatus = playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING : null;
                } else {
                    long age = now - playlistFile.timestamp;
                    // Example: maxAge 86400000 and a timestamp two days old give an age of
                    // 172800000, which is STALE. A negative age means the timestamp lies in the
                    // future and is treated as stale too.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistFile.read(this);
                        // Status is set directly here, so newStatus stays null and is not applied
                        // again below.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass; a missing file maps to NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean savedSuccessfully = false;

        // Any invalid argument skips the save and falls through to the ERROR_SAVING broadcast
        // below.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy and cancel can see the active file; with status
            // SAVING, onDestroy leaves it alone.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    savedSuccessfully = true;

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    savedSuccessfully = false;
                    e.printStackTrace();
                }
            }
        }

        // Covers both rejected arguments and an IOException from save; in each case receivers get
        // BROADCAST_ERROR with status ERROR_SAVING.
        if (!savedSuccessfully) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed or was cancelled; filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

}
