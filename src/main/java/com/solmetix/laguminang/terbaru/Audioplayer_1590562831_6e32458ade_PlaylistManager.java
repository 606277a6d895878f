/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving it. Each step records a status in
 * both an instance field and private shared preferences, so static helpers such as readStatus can
 * query it from any ContextWrapper. Results go out as local broadcasts, and a loaded or expanded
 * playlist becomes the static current playlist and is handed to AudioService. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which flags the loader and expander so the worker
 * reports cancellation instead of success.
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

/**
 * This background executor loads a playlist, saves it to disk, or expands it.
 * Sending this executor an Intent to cancel ensures it will not execute
 * callbacks for a loaded playlist.
 *
 * See also AudioService.
 * See also Playlist.
 * See also Playlist.PlaylistFile.
 * See also Playlist.PlaylistExpander.
 */
public class Audioplayer_1590562831_6e32458ade_PlaylistManager extends IntentService {
    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1590562831_6e32458ade_PlaylistManager() {
        super("Audioplayer_1590562831_6e32458ade_PlaylistManager");
    }

    /**
     * This prefix begins the action and broadcast names used below, but not the extra keys, which
     * use the shorter "com.solmetix.laguminang.terbaru.PlaylistManager.extra." namespace.
     */
    public static String getPrefix() {
        return "com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.";
    }

    /** Returns true if this executor is loading or expanding a playlist. **/
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status is read from preferences, so it reflects the last value any instance wrote;
        // after a finished load it reads FRESH and this returns false.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if this executor is expanding a playlist. **/
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Returns true if this executor is saving or expanding a playlist. **/
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Returns the status of this executor. **/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in writeStatus, or this reads a different
        // store.
        final SharedPreferences preferences = context.getSharedPreferences("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key leaves the result UNKNOWN rather than passing a default through valueOf.
        if (preferences != null && preferences.contains("STATUS")) {
            // Stored strings come only from writeStatus via name(), so they round-trip through
            // valueOf; any other string would make valueOf throw IllegalArgumentException.
            value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /** Returns the current playlist that is either loaded or expanded. **/
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives each service instance; LOAD and EXPAND replace it,
        // and SAVE and EXPAND read it.
        return Audioplayer_1590562831_6e32458ade_PlaylistManager.currentPlaylist;
    }

    /** Sets the current playlist that is either loaded or expanded. **/
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1590562831_6e32458ade_PlaylistManager.currentPlaylist = playlist;
    }

    /** Returns an Intent to load a playlist with a maximum age (zero means always load). **/
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is 0, which loadPlaylist treats as "never stale"; the 86400000 ms (one day)
        // default in onHandleIntent applies only to intents that lack this extra.
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.action.LOAD", null, context, Audioplayer_1590562831_6e32458ade_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path depends on this manager, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Indicate the executor has been cancelled to suppress callbacks.
        if (intent != null && "com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread, possibly while onHandleIntent is busy on the worker;
            // the volatile fields let the worker see the flags.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand still queues this CANCEL intent, and onHandleIntent then
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so readers see the load as
                // started at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename (extra omitted) and an empty one both end in ERROR_LOADING with
                // an error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes priority,
                    // replacing whatever status the load left with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one; the status stays FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static current playlist, so a LOAD must have succeeded
                // first.
                setStatus(PlaylistStatus.EXPANDING);

                // If no playlist is loaded, then no expansion either.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // All four ids must name string-array resources; with the default 0,
                    // getStringArray throws Resources.NotFoundException, which nothing here
                    // catches.
                    int filesId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one with the flag set gives
                    // true, and savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    // A cancel that arrived before this intent ran stops the work before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                            	final String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);

                                // The constructor takes only id and title, so the remaining
                                // metadata is copied over by hand.
                                expander.creator = original.creator;
                                expander.annotation = original.annotation;
                                expander.info = original.info;
                                expander.image = original.image;

                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread after the broadcast, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
                // The static playlist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore this intent here, only acted upon above in the method onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only if the file loaded without failure and is not stale. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the
     * loader was cancelled without failing, which the caller then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Storing the new loader in the field lets a concurrent CANCEL mark it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                final long savedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is the current time minus the file's stored timestamp. With maxAge
                    // 86400000 and a timestamp 90000000 ms old, the age exceeds maxAge and the
                    // file is STALE; a negative age, from a future timestamp, is stale too; maxAge
                    // 0 skips the check.
                    final long lastSaved = (savedAt - loader.timestamp);
                    final boolean isStale = (maxAge > 0L && (lastSaved < 0L || lastSaved > maxAge));
                    if (!isStale) {
                        // The playlist is read only once the file is known to be fresh.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistFile, which replaces the loader field, and writes it.
     * Every failure, whether a null playlist, a null or empty filename, or an IOException, ends in
     * ERROR_SAVING with an error broadcast; success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left unmarked, so a save in progress is not
        // flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            // Only an expander that is running or pending is cancelled; a finished one is left as
            // it is.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /** Sets the status and writes it. */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts, and the preference write serves the static
        // readers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /** Writes the status to preferences. **/
    private void writeStatus(String item, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(item, value.name());
                // commit writes synchronously, so the new status is stored before any following
                // broadcast reaches receivers that call readStatus.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1590562831_6e32458ade.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the current field value, so each caller sets the status before
        // calling this.
        broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Volatile because the worker thread writes it and onStartCommand and onDestroy on the main
     * thread read and change its state.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Per instance and initially false, so a cancel affects only the service instance that
     * received it.
     */
    private volatile boolean cancelled;

    /**
     * Static and shared by all instances and by the static accessors above.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
}
