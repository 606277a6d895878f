/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it back to a file. onHandleIntent
 * picks the branch by intent action; loading and saving go through a Playlist.PlaylistFile kept in
 * loader, and expansion goes through a Playlist.PlaylistExpander kept in expander. Every step
 * records a PlaylistStatus both in a field and in shared preferences, then reports the outcome by
 * local broadcast. The static currentPlaylist is shared state: a successful load or expand sets
 * it, expand reads it as its source, and save writes it out. A cancel intent is handled in
 * onStartCommand before queuing, so it can reach work already running on the worker.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596549_PlaylistManager extends IntentService {
    /**
     * Every action name starts with this prefix, which getActionPrefix exposes; the broadcast
     * names and the preference file name are built from it too.
     */
    private static final String ACTION_NS_PREFIX      = "com.solmetix.laguminang.terbaru.Audio596549.PlaylistManager.";
    private static final String BCAST_NS_PREFIX       = ACTION_NS_PREFIX + "broadcast.";
    private static final String ACTION_LOAD           = ACTION_NS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND         = ACTION_NS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = ACTION_NS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL         = ACTION_NS_PREFIX + "action.CANCEL";

    private static final String BCAST_PLAYLIST_LOADED     = BCAST_NS_PREFIX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_NS_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED   = BCAST_NS_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED      = BCAST_NS_PREFIX + "PLAYLIST_SAVED";
    private static final String BCAST_ERROR               = BCAST_NS_PREFIX + "ERROR";

    private static final String PL_EXTRAS_NS_PREFIX   = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLIS  = PL_EXTRAS_NS_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS          = PL_EXTRAS_NS_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME        = PL_EXTRAS_NS_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID     = PL_EXTRAS_NS_PREFIX + "PLAYLIST_ID";

    /**
     * The preference file name is the action prefix without its trailing dot; readStatus and
     * storeStatus must both use this exact name or they would see different files.
     */
    private static final String PM_PREFS_NAME         = ACTION_NS_PREFIX.substring(0, ACTION_NS_PREFIX.length() - 1);
    private static final String PM_PREF_STATUS        = "STATUS";

    /**
     * Being static, it survives the service instance, which stops when its queue empties, so
     * getCurrentPlaylist and the next EXPAND or SAVE intent still see it.
     */
    private static Playlist                            currentPlaylist;

    /**
     * Volatile because the worker thread writes it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistFile             loader;
    /**
     * Never reset once set, so every later LOAD or EXPAND handled by this same instance reports
     * cancellation.
     */
    private volatile boolean                           cancelled;
    /**
     * In-memory copy of the stored status; the EXTRA_STATUS of error and not-loaded broadcasts is
     * filled from it, so it must be updated before those are sent.
     */
    private volatile PlaylistStatus                    status            = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio596549_PlaylistManager() {
        super("Audio596549_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can mark the
        // loader and expander while the worker is still inside load or expand.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    resetLoader();
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still queued by the superclass call below; onHandleIntent
                // has no branch for it, so there it does nothing.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return Audio596549_PlaylistManager.ACTION_NS_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0; a LOAD intent without this extra uses 86400000 ms (24 hours) instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio596549_PlaylistManager.ACTION_LOAD, null, context, Audio596549_PlaylistManager.class);

        intent.putExtra(Audio596549_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio596549_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);

        return intent;
    }

    /**
     * Lets other components query progress without binding to the service; it returns UNKNOWN when
     * nothing was stored, and a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper someContextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        final SharedPreferences pmPrefs = someContextWrapper.getSharedPreferences(Audio596549_PlaylistManager.PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (pmPrefs != null) {
            if (pmPrefs.contains(Audio596549_PlaylistManager.PM_PREF_STATUS)) {
                final String statusAsString = pmPrefs.getString(Audio596549_PlaylistManager.PM_PREF_STATUS, PlaylistStatus.UNKNOWN.name());

                retVal = PlaylistStatus.valueOf(statusAsString);
            }
        }

        return retVal;
    }

    static Playlist getCurrentPlaylist() {
        return Audio596549_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio596549_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Mode 0 is MODE_PRIVATE, and commit() writes synchronously, so the status is stored before
     * the broadcast that follows each update is sent.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences pmPrefs = this.getSharedPreferences(
            Audio596549_PlaylistManager.PM_PREFS_NAME, 0
        );

        if (pmPrefs != null) {
            final SharedPreferences.Editor editor = pmPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        this.storeStatus(Audio596549_PlaylistManager.PM_PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left as it is; otherwise a loader still loading or
        // saving is marked cancelled before the service goes away.
        if (this.status != PlaylistStatus.SAVING && loader != null &&
            (loader.isLoading() || loader.isSaving())
        ) {
            resetLoader();
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancels only by setting the loader state to CANCELLED; there is no null check, so each
     * caller tests loader first.
     */
    private void resetLoader() {
        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio596549_PlaylistManager.BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio596549_PlaylistManager.BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio596549_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing or empty filename
                // moves straight from LOADING to ERROR_LOADING.
                this.updateStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(Audio596549_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis       = intent.getLongExtra(Audio596549_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 86400000);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast new status
                    this.broadcastError(playlistFilename, null);

                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
                // playlist only in the FRESH case.
                Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);

                // The expander check means an expansion cancelled earlier in this same instance
                // also makes this load report CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())
                ) {
                    this.updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast new status
                    this.broadcastError(playlistFilename, null);

                    return;
                }

                // Broadcast new status
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio596549_PlaylistManager.BCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the newly loaded one.
                    Audio596549_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_FILENAME,       playlistFilename);
                    broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio596549_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart, since all three reach this branch with a null playlist.
                    broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_STATUS,   status.name());
                    broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (Audio596549_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist that was already loaded or set; if there is none it
                // ends at ERROR_EXPANDING without reading the intent extras.
                final Playlist original = Audio596549_PlaylistManager.currentPlaylist;

                if (original == null) {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast new status
                    this.broadcastError(null, null);

                    return;
                }

                final String playlistId       = original.id;
                // Resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so an EXPAND intent must carry all four ids.
                final int filesResId          = intent.getIntExtra(Audio596549_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId         = intent.getIntExtra(Audio596549_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId   = intent.getIntExtra(Audio596549_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId     = intent.getIntExtra(Audio596549_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(Audio596549_PlaylistManager.EXTRA_FILENAME);
                // An empty filename disables saving, but a null one passes this test; if
                // SAVE_AFTER is true, savePlaylist then rejects the null and reports ERROR_SAVING.
                final boolean saveAfter       = !"".equals(playlistFilename) &&
                    intent.getBooleanExtra(Audio596549_PlaylistManager.EXTRA_SAVE_AFTER, false);

                Playlist playlist = null;

                if (cancelled) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast new status
                    this.broadcastError(null, original.id);
                    return;
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // A new expander replaces any earlier one, so a cancel from onStartCommand
                        // reaches this run.
                        this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (this.expander != null) {
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistExpander currentExpander = this.expander;
                            // Copies the original's metadata so the expanded playlist keeps it.
                            currentExpander.creator = original.creator;
                            currentExpander.annotation = original.annotation;
                            currentExpander.info = original.info;
                            currentExpander.image = original.image;

                            playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel can arrive from onStartCommand while expand runs, so cancellation is
                // checked again after it returns.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast new status
                    this.broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    this.updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the new playlist before the EXPANDED broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast new status
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio596549_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio596549_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio596549_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);

                    // Saving runs in the same worker pass, so on success receivers get
                    // PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
                    if (saveAfter) {
                        this.savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast new status
                    this.broadcastError(null, playlistId);
                }
            } else if (Audio596549_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and turns a null playlist or a null or
                // empty filename into ERROR_SAVING with an error broadcast.
                this.savePlaylist(Audio596549_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(Audio596549_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }

        try {
            // The current time is read before loading so the load's own duration does not count
            // toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);

            // Nothing to return if loading was cancelled or failed
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancelled load without an exception leaves the status at LOADING.
                if (loader.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Age of the stored playlist
            final long age  = (now - loader.timestamp);

            // Example: maxAgeMillis 86400000 with a timestamp 25 hours old gives an age of
            // 90000000, which is over the limit, so the result is STALE; a timestamp in the future
            // gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.updateStatus(PlaylistStatus.STALE);

                return playlist;
            }

            playlist = loader.read(this);
            this.updateStatus(PlaylistStatus.FRESH);

            // AudioService is notified only on the fresh path, never for stale, missing or failed
            // files.
            AudioService.onPlaylistLoaded(playlist);

        } catch (final FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass; it separates a missing file from other read errors.
            this.updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns early only on a successful save; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename)
    {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            this.updateStatus(PlaylistStatus.SAVING);

            // The loader is replaced with one wrapping this playlist, so a cancel intent during
            // the save marks this file object; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFilename);
                this.updateStatus(PlaylistStatus.SAVED);

                // Broadcast new status
                this.broadcastPlaylistSaved(playlistFilename);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        this.updateStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast new status
        this.broadcastError(playlistFilename, null);
    }

    /**
     * Kept after expansion finishes, so a later LOAD's cancellation check and onDestroy still see
     * its state.
     */
    private volatile Playlist.PlaylistExpander   expander;

    /**
     * These extras are read only by the EXPAND branch; the four resource-id extras name string
     * arrays passed to the expander in this order.
     */
    private static final String EXTRA_FILES_RES_ID              = PL_EXTRAS_NS_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = PL_EXTRAS_NS_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = PL_EXTRAS_NS_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID         = PL_EXTRAS_NS_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER                = PL_EXTRAS_NS_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These helpers read the stored status rather than the instance field, so they give an answer
     * from any context, even when the service is not running.
     */
    static boolean isExpanding(final ContextWrapper someContextWrapper) {
        return Audio596549_PlaylistManager.readStatus(someContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper someContextWrapper) {
        final PlaylistStatus currentStatus = Audio596549_PlaylistManager.readStatus(someContextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is stored as in progress; a finished save stores SAVED or
     * ERROR_SAVING, which makes this false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper someContextWrapper) {
        final PlaylistStatus currentStatus = Audio596549_PlaylistManager.readStatus(someContextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
}
