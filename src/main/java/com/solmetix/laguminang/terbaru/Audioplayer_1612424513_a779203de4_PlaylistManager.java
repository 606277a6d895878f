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
 * Runs queued intents one at a time on a worker thread. Each step's status is stored in shared
 * preferences, so the static readers work without a service instance. Results go out as local
 * broadcasts.
 */
public class Audioplayer_1612424513_a779203de4_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX ="com.solmetix.laguminang.terbaru.Audioplayer_1612424513_a779203de4.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solmetix.laguminang.terbaru.PlaylistManager.";
    /**
     * 24 * 3600 * 1000 = 86,400,000, which still fits in an int. This is the load age limit used
     * when the intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MILLISECS_PER_DAY = 24 * 3600 * 1000;

    // Actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Broadcast Actions
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Preferences
    public static final String PREF_NAME = "com.solmetix.laguminang.terbaru.Audioplayer_1612424513_a779203de4.PlaylistManager";
    public static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; the IntentService stops itself once its queue
     * is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1612424513_a779203de4_PlaylistManager() {
        super("Audioplayer_1612424513_a779203de4_PlaylistManager");
    }

    /**
     * Creates an intent for calling {@link #loadPlaylist(String, long)}.
     *
     * @param context  The context.
     * @param filename The name of the file containing the playlist to load.
     * @return The intent to be created.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1612424513_a779203de4_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so loads started through this intent never end as
        // STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param filename         The filename of the playlist to load.
     * @param maxAgeMillisecs  The permitted age of the playlist in milliseconds or zero for unlimited.
     * @return The loaded playlist ot null if problems.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel the status stays LOADING, as set by the caller, and on failure it
                // becomes ERROR_LOADING; null is returned.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or no playlist created
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistAge = now - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example: with a limit of 86,400,000 and a file written 90,000,000 ms ago,
                    // the result is STALE and null.
                    if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status from the preferences file
     * @return The status that the preferences file provides or UNKNOWN if there is a problem.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // The stored text must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException for anything else, so renaming constants breaks stored
            // values.
            ps = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    /**
     * Gets the prefix for all broadcast actions emitted by this service
     * @return The prefix for all broadcast actions emitted by this service
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Sets the current playlist
     *
     * @param p The playlist to set
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /** Saves a playlist to a local file.
     * @param p the playlist to save.
     * @param filename the filename to save the playlist into.
     * @return void
     */
    private void savePlaylist(final Playlist p, final String filename) {
        // broadcastError leaves out the filename extra when it is null.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Sets the current status and writes the status to the preferences file.
     * @param status The current status.
     * @return void
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status for its EXTRA_STATUS.
        this.status = status;
        writeStatusPref(STATUS, status);
    }

    /** Broadcasts a status message to indicate that a playlist has been saved.
     * @param filename the file name to send in the broadcast.
     * @return void
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Writes the status to the preferences file
     * @param key The key under which to store the status.
     * @param status The status to write.
     * @return void
     */
    private void writeStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always sent; the filename and playlist id only when non-null.
     */
    private void broadcastError(final String fileName, final String currentPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if(currentPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /** Gets the current playlist.
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, which persists across process restarts, so it reports the last
     * status written even when no service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is left alone so the file write can finish; other
        // loader work is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before validation so isLoadingOrExpanding is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over a loaded playlist: p is then neither stored nor
                    // broadcast as loaded.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {    // loading failed
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader failed.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String currentPlaylistId = null;
                // A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the playlist mid-expansion.
                Playlist currentPlaylist = this.currentPlaylist;
                Playlist p = null;
                if(currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // All four extras must be valid string-array resource ids; getStringArray
                    // throws Resources.NotFoundException for 0 or an unknown id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
                    }
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                                // The expander keeps the current playlist's metadata, and the
                                // resource arrays give its tracks.
                                playlistExpander.creator = currentPlaylist.creator;
                                playlistExpander.annotation = currentPlaylist.annotation;
                                playlistExpander.info = currentPlaylist.info;
                                playlistExpander.image = currentPlaylist.image;
                                p = playlistExpander.expand(
                                        playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // Checked before success, so a cancelled expansion is reported as cancelled
                    // even if build returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Never happens, it is handled in onStartCommand, not here.
            }
        }
    }

    /**
     *
     * @param intent The Intent supplied to startService.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     *                Use with stopSelfResult(int).
     * @return The return value indicates what semantics the system should
     *         use for the service's current started state. It may be one of the
     *         constants associated with the START_ constants, or 0.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread; queued in onHandleIntent, it would only run
        // after the job it should stop. super still queues it, and onHandleIntent ignores it
        // there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
