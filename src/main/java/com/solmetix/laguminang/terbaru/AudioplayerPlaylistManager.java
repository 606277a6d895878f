/*
 * Runs playlist load, expand and save requests one intent at a time on the background worker
 * thread of an IntentService, and reports each outcome through local broadcasts. Callers send
 * LOAD, EXPAND, SAVE or CANCEL intents. EXPAND and SAVE act on the playlist held in a static
 * field, which a successful LOAD or EXPAND replaces and which setPlaylist can seed. Every status
 * change goes through setStatus, which keeps it in a field and also commits it to shared
 * preferences, so the static status queries can read it from any component. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the loader and expander that onHandleIntent
 * may be running.
 */
package com.solmetix.laguminang.terbaru;

import static com.solmetix.laguminang.terbaru.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    private static final String KEY_PREFIX = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.";
    /**
     * Name of the private shared-preferences file where setStatus stores the status under the key
     * STATUS and where loadStatus reads it back.
     */
    private static final String PREFS_NAME = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager";

    /**
     * Actions sent by callers; onHandleIntent handles the first three, while CANCEL takes effect
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.action.CANCEL";

    /**
     * Local-broadcast actions for outcomes; ERROR and PLAYLIST_NOT_LOADED carry the current status
     * name in EXTRA_STATUS so receivers can tell failures apart.
     */
    private static final String PLAYLIST_SAVED = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.solmetix.laguminang.terbaru.Audioplayer_1602648757_f560573e8c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared with callers and receivers; the four resource-id extras name string-array
     * resources read during EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist shared across the process and across service instances: a successful LOAD or EXPAND
     * sets it, as does setPlaylist, and EXPAND, SAVE and getPlaylist read it.
     */
    private static Playlist playlist = null;

    /**
     * Volatile because onStartCommand on the main thread flags these objects while onHandleIntent
     * uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; LOAD and EXPAND check it to end with a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public AudioplayerPlaylistManager() {
        // The name passed to super labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1602648757_f560573e8c_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a stored playlist of any age;
     * without this extra, onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the playlist stored in the given file.
     *
     * @param filename the name of the playlist file to read.
     * @param max_age_millisecs maximum accepted age of the stored playlist; 0 or less accepts any age.
     * @return the loaded playlist, or null if it is stale, cancelled, missing or unreadable.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            // Stays LOADING unless a failed load or an exception replaces it. The success and stale
            // paths set their own status, so only those results are applied after the try.
            PlaylistStatus status = LOADING;
            try {
                // The time is taken before the load, so the time the read takes is not counted in
                // the playlist's age.
                final long nowtime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A load that was cancelled but did not fail leaves the local status at LOADING,
                // so nothing is applied below and onHandleIntent reports the cancellation itself.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    playlist = null;
                    if (this.loader.hasFailed()) {
                        status = ERROR_LOADING;
                    }
                } else {
                    // Example: with a max age of 86400000 and a file stamped one hour earlier,
                    // delta is 3600000 and the playlist is accepted; a timestamp later than now
                    // gives a negative delta, and the playlist counts as stale.
                    final long delta = nowtime - this.loader.timestamp;
                    if (max_age_millisecs <= 0 || delta >= 0 && delta <= max_age_millisecs) {
                        playlist = this.loader.read(this);
                        setStatus(FRESH);
                        // The audio service is told here, before onHandleIntent stores the
                        // playlist in the static field and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                        playlist = null;
                    }
                }
            } catch (final FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of PLAYLIST_NOT_LOADED can tell the two cases apart.
                status = NOT_FOUND;
            } catch (final IOException ex) {
                ex.printStackTrace();
                status = ERROR_LOADING;
            }
            if (status != LOADING) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus committed, so the result reflects the last step of any
     * service instance; returns UNKNOWN if nothing is stored. The stored text must name a
     * PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final String statusstr = prefs.contains("STATUS") ? prefs.getString("STATUS", UNKNOWN.name()) : null;
            if (statusstr != null) {
                status = PlaylistStatus.valueOf(statusstr);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets other components install the playlist that a later EXPAND or SAVE will act on.
     */
    static void setPlaylist(final Playlist playlist) {
        AudioplayerPlaylistManager.playlist = playlist;
    }

    /**
     * A missing playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching any file. Otherwise the playlist is wrapped in a PlaylistFile kept in
     * loader, where a cancel can reach it, and SAVED is set only after save returns.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);

            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy read by the static
     * queries stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller
                // broadcasts or returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status names the kind of failure, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return AudioplayerPlaylistManager.playlist;
    }

    /**
     * These checks read the stored status, so any component holding a Context can use them without
     * binding to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return loadStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled unless the status is
        // SAVING, which leaves a save in progress unmarked; a pending or running expander is
        // cancelled as well.
        if (this.status != SAVING
                && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by buildLoadIntent fall back to a maximum age of one day.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation takes priority over the load result: a CANCEL flag, a cancelled
                    // loader or a cancelled expander all end as CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled()
                            || this.expander != null && this.expander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status sent here is whatever loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        if (playlist == null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, this.status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(intent2);
                        } else if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getPlaylist see the new playlist.
                            AudioplayerPlaylistManager.playlist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist newplaylist = null;
                // Expansion works on the static playlist, so a LOAD or setPlaylist must come
                // first; without one the request ends as ERROR_EXPANDING.
                final Playlist currentplaylist = AudioplayerPlaylistManager.playlist;
                if (currentplaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String filename = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String currentplaylistid = null;
                if (currentplaylist != null) {
                    currentplaylistid = currentplaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is considered only when the filename is not empty; a null filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                }
                // A CANCEL that arrived before this point stops expansion before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentplaylistid);
                    return;
                } else if (currentplaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentplaylist.id, currentplaylist.title);
                        if (this.expander != null) {
                            // Each resource-id extra must name a string-array resource for
                            // getStringArray to return it.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descsResId);
                            final String[] track_types = resources.getStringArray(trackTypesResId);
                            // Copies the current playlist's creator, info, annotation and image
                            // onto the expander before expanding.
                            this.expander.creator = currentplaylist.creator;
                            this.expander.info = currentplaylist.info;
                            this.expander.annotation = currentplaylist.annotation;
                            this.expander.image = currentplaylist.image;
                            newplaylist = this.expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // An expander cancelled during expand takes priority over any playlist it built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentplaylistid);
                } else if (newplaylist != null) {
                    setStatus(EXPANDED);
                    // The audio service is notified before the static field is replaced and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(newplaylist);

                    if (newplaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        AudioplayerPlaylistManager.playlist = newplaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newplaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, currentplaylistid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                // SAVE writes whatever playlist the static field holds; if it holds none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = AudioplayerPlaylistManager.playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid) {
        // Runs on the main thread as soon as the intent arrives, ahead of the work queued for
        // onHandleIntent, so a running load or expansion can be stopped. The intent still goes to
        // super, which queues it; onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy cancelling any loader
            // or expander still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
