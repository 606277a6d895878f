/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports each
 * outcome through local broadcasts and a status kept in shared preferences. LOAD reads a playlist
 * file, checks its age and keeps the result in the static lastPlaylist. EXPAND builds a new
 * playlist from lastPlaylist's metadata and four string-array resources, then may save it; SAVE
 * writes lastPlaylist to a file. After construction every status change goes through setStatus,
 * which commits it under the STATUS key so that readStatus and the isXxx helpers can query it from
 * any context. CANCEL is caught in onStartCommand on the main thread, which marks the current file
 * or expander cancelled for the worker to notice.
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

public class Audio596034_PlaylistManager extends IntentService
{

    /**
     * Status starts as UNKNOWN only in memory and is not written out, so readStatus still returns
     * whatever an earlier run last committed.
     */
    public Audio596034_PlaylistManager()
    {
        super("Audio596034_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist only applies it when
     * maxAge is above zero.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.LOAD", null, context, Audio596034_PlaylistManager.class);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, cancelled or failed. The status
     * records which, except that a cancelled open leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Each call replaces the shared playlistFile field, so onStartCommand and onDestroy can
        // mark the load in progress as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            Playlist playlist;
            long now;
            try
            {
                // The time is taken before the load, so the time spent loading is not counted in
                // the file's age.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Example: now 10,000,000, timestamp 9,000,000 and maxAge 500,000 give an age
                    // of 1,000,000, which exceeds maxAge, so the result is STALE.
                    long age = now - playlistFile.timestamp;
                    // a positive max age rejects files older than it, or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else
                    {
                        // The file is read only after it passes the age check, and AudioService is
                        // told before onHandleIntent sends its own broadcast.
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else
                {
                    if (playlistFile.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Static, so other components can read the service's last committed status through any
     * ContextWrapper. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences preferences = context.getSharedPreferences("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(name);
        } else
        {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * The returned prefix starts the action and broadcast names and, without its trailing dot, is
     * the preferences name. The extra keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.";
    }

    /**
     * Sets the playlist that EXPAND and SAVE work on. The field is static, so it is shared by
     * every instance in the process.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Bad input gives ERROR_SAVING without touching any file. A null filename is then left out
        // of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While SAVING is set, onDestroy leaves the file alone, so a save that is under way is not
        // marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
        {
            return;
        }
        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when save throws an IOException, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is written before the commit, and broadcastError reads it, so callers must set
        // the status before they broadcast an error.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes at once, so the new value can be seen through readStatus as soon
                // as setStatus returns.
                editor.commit();
                return;
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is taken from the field, so it carries the value from the caller's last
        // setStatus.
        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These helpers read preferences on each call, not the in-memory field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, which the framework sets up in onCreate
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Loads and unfinished file work are marked cancelled, but not while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String s = intent.getAction();
        if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            s = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age is 86,400,000 ms, or 24 hours.
            // buildLoadIntent passes 0 instead.
            long maxAge = intent.getLongExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename gives ERROR_LOADING and an error broadcast that leaves
            // out FILENAME when it is null.
            if (s != null && !"".equals(s))
            {
                Playlist playlist = loadPlaylist(s, maxAge);
                // Any of the three cancel signals overrides the load result, even a playlist that
                // loaded, giving CANCELLED_LOADING. lastPlaylist is then left unchanged.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        intent = new Intent();
                        intent.setAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced only on this path, so a failed or cancelled
                        // load keeps the old playlist for EXPAND and SAVE.
                        lastPlaylist = playlist;
                        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", s);
                        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent);
                        return;
                    } else
                    {
                        intent = new Intent();
                        intent.setAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", s);
                        broadcastManager.sendBroadcast(intent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
        }
        if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from whatever playlist the last LOAD, EXPAND or
            // setLastPlaylist left.
            Playlist playlist = lastPlaylist;
            if (playlist != null)
            {
                String playlistId = playlist.id;
                // All four IDs must name string-array resources. A missing extra gives 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                s = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Only an empty file name turns off saving after expansion. A null one still reads
                // the saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(s))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else
                {
                    saveAfterExpanding = false;
                }
                Playlist expanded = null;
                // The flag is checked only once, before expansion; a cancel that arrives during
                // expansion is caught by the expander check below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Kept in the volatile field so that a cancel on the main thread can reach
                        // the expander while it runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander keeps the loaded playlist's metadata, and expand is
                            // called with the resource arrays.
                            expander.creator = playlist.creator;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expander.image = playlist.image;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins even if a playlist was built, and lastPlaylist then keeps the
                // unexpanded playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // The steps run in order: status becomes EXPANDED, AudioService is told,
                    // lastPlaylist is replaced and a broadcast is sent, then the playlist is saved
                    // if asked. A save then replaces EXPANDED with SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expanded;
                        intent1.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, s);
                        return;
                    }
                } else
                {
                    // Reached when the resources were missing, no expander was made, or build
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else
        {
            if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.SAVE".equals(s))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when lastPlaylist is null or the
                // filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancelling is handled in onStartCommand
            if ("com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.CANCEL".equals(s))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel can reach work that is
        // already running on the worker. cancelled is never cleared in this instance, so a later
        // LOAD or EXPAND handled here is reported as cancelled.
        if (intent != null && "com.solmetix.laguminang.terbaru.Audio596034.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static and shared with setLastPlaylist and getLastPlaylist, so it outlives a single service
     * instance.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The fields below are volatile because onStartCommand and onDestroy on the main thread read
     * and write them while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile playlistFile;
}
