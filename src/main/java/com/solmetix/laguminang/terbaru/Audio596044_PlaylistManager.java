/*
 * Runs playlist jobs one at a time on the service's worker thread: loading a playlist file,
 * expanding the held playlist from string-array resources, and saving it. onHandleIntent
 * dispatches on the intent's action and records each step through setStatus, which updates a field
 * and also persists the value to shared preferences for the static readStatus helpers. Each
 * outcome is reported as a local broadcast. A static field holds the current playlist across
 * requests: a successful load or expand replaces it, and expand and save take it as input. Cancel
 * requests are handled in onStartCommand on the main thread, which sets a flag and cancels any
 * loader or expander in flight.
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

public class Audio596044_PlaylistManager extends IntentService {

    /**
     * Name of the shared-preferences file that holds the single "STATUS" key, used by both
     * readStatus and saveStatus.
     */
    private static final String _PACKAGE =
            "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager";
    private static final String _EXTRA_PACKAGE =
            "com.solmetix.laguminang.terbaru.PlaylistManager";
    /**
     * Each action string is this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL"; getActionPrefix exposes it.
     */
    private static final String _TRANSFORMED_ACTION_PREFIX =
            "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.";
    private static final String _BROADCAST_ACTION_PREFIX =
            "com.solmetix.laguminang.terbaru.Audio596044.PlaylistManager.broadcast.";
    private static final String _LOAD_PLAYLIST_ACTION = _TRANSFORMED_ACTION_PREFIX + "action.LOAD";
    private static final String _EXPAND_PLAYLIST_ACTION =
            _TRANSFORMED_ACTION_PREFIX + "action.EXPAND";
    private static final String _SAVE_PLAYLIST_ACTION = _TRANSFORMED_ACTION_PREFIX + "action.SAVE";
    private static final String _CANCEL_PLAYLIST_ACTION =
            _TRANSFORMED_ACTION_PREFIX + "action.CANCEL";
    private static final String _BROADCAST_PLAYLIST_LOADED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String _BROADCAST_PLAYLIST_NOT_LOADED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String _BROADCAST_PLAYLIST_SAVED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String _BROADCAST_PLAYLIST_EXPANDED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String _BROADCAST_ERROR = _BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String _MAX_AGE_MILLISECS_EXTRA =
            _EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private static final String _FILES_RES_ID_EXTRA =
            _EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    private static final String _TITLES_RES_ID_EXTRA =
            _EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    private static final String _DESCRIPTIONS_RES_ID_EXTRA =
            _EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String _TRACK_TYPES_RES_ID_EXTRA =
            _EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String _FILENAME_EXTRA = _EXTRA_PACKAGE + ".extra.FILENAME";
    private static final String _STATUS_EXTRA = _EXTRA_PACKAGE + ".extra.STATUS";
    private static final String _PLAYLIST_ID_EXTRA = _EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    private static final String _SAVE_AFTER_EXPANDING_EXTRA =
            _EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each service instance and is shared with the accessors below. A
     * successful load or expand sets it, and expand and save read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread creates these, while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written to preferences. broadcastError reads it, so each
     * path calls setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and not cleared in this class, so once it is true, later loads
     * and expands in the same instance that reach their cancel checks end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio596044_PlaylistManager() {

        super("Audio596044_PlaylistManager");
    }

    public static String getActionPrefix() {

        return _TRANSFORMED_ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when preferences are unavailable or hold no status. Otherwise valueOf maps
     * the stored name back to the enum, which matches because saveStatus stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(_PACKAGE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(status);
            }
        }

        return readStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper does one preference read through the given context, so it works from any
     * component without a reference to a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent addressed to this service that requests a load of filename with
     * the age check turned off.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Service handles all playlist processing.
        Intent intent =
                new Intent(_LOAD_PLAYLIST_ACTION, null, context, Audio596044_PlaylistManager.class);
        intent.putExtra(_FILENAME_EXTRA, filename);
        // 0 is never too old.
        intent.putExtra(_MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and records the
     * reason in status. If the loader ends cancelled, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // The loader is put in the field before loading, so a cancel request or onDestroy can mark
        // it cancelled mid-load.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A positive limit rejects a timestamp in the future or one older than the
                    // limit. With 86400000 ms and a file written 25 hours earlier, age is
                    // 90000000, so the result is STALE; a limit of 0 skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; the caller stores the playlist and
                        // broadcasts afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the loader is left alone, so stopping the service does not cancel
        // a save in progress. Otherwise, a loader that is loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (_LOAD_PLAYLIST_ACTION.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(_FILENAME_EXTRA);
                // 86400000 ms is 24 hours. It applies only to intents without the extra, since
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(_MAX_AGE_MILLISECS_EXTRA, 86400000L);
                Playlist playlist;
                // An absent or empty filename fails at once with ERROR_LOADING, without touching
                // any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result counts only if no cancel request arrived and neither the loader
                    // nor an expander left from an earlier expand in this instance reports
                    // cancelled. Otherwise the load is reported as cancelled, even if it
                    // succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getLoadedPlaylist see the new one.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(_FILENAME_EXTRA, filename);
                                broadcast.putExtra(_PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        // Reached with a null playlist; the STATUS extra carries the reason
                        // loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(_STATUS_EXTRA, status.name());
                        broadcast.putExtra(_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Overwrites whatever loadPlaylist recorded, so a cancelled load is
                        // reported as CANCELLED_LOADING through the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (_EXPAND_PLAYLIST_ACTION.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the job works on the playlist held when it started.
                Playlist origPlaylist = loadedPlaylist;
                if (origPlaylist != null) {
                    String playlistId = origPlaylist.id;
                    // A missing resource id extra defaults to 0, which names no resource.
                    int res = intent.getIntExtra(_FILES_RES_ID_EXTRA, 0);
                    int res2 = intent.getIntExtra(_TITLES_RES_ID_EXTRA, 0);
                    int res3 = intent.getIntExtra(_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int res4 = intent.getIntExtra(_TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(_FILENAME_EXTRA);
                    // A null filename also passes this test, since only the empty string is
                    // excluded. A later save with that null filename then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(_SAVE_AFTER_EXPANDING_EXTRA, saveAfterExpanding);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel already received stops the job before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding, so
                            // onStartCommand or onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            String[] files = null;
                            String[] titles = null;
                            String[] descs = null;
                            String[] trackTypes = null;
                            if (expander != null) {
                                // All four ids must name string-array resources; getStringArray
                                // throws Resources.NotFoundException for any that does not.
                                files = resources.getStringArray(res);
                                titles = resources.getStringArray(res2);
                                descs = resources.getStringArray(res3);
                                trackTypes = resources.getStringArray(res4);

                                // Id and title go to the constructor and the other metadata is
                                // copied here, so the expanded playlist keeps the original's
                                // details.
                                expander.creator = origPlaylist.creator;
                                expander.annotation = origPlaylist.annotation;
                                expander.info = origPlaylist.info;
                                expander.image = origPlaylist.image;

                                expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the static
                        // one and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(_PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in the same job, so the final persisted status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                }
                else {
                    // Expanding needs a loaded playlist. Without one, the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (_SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever the static field holds, from the latest load, expand or
                // setLoadedPlaylist call.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(_FILENAME_EXTRA);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (_CANCEL_PLAYLIST_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * reaches the loader and expander while a job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (_CANCEL_PLAYLIST_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is passed on as well, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted value in
     * step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so a cancel request acts on
            // this save.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent. STATUS always holds the current status.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(_PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(_PACKAGE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
