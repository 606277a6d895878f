/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * and reports each result as a local broadcast. Progress is kept in a PlaylistStatus that is held
 * in memory and also written to private shared preferences, so the static
 * isLoading/isExpanding/isSaving checks can read it from other components. The playlist being
 * handled is a static field, set by a successful load or expansion or through setCurrentPlaylist,
 * that later save and expand requests work on. A cancel intent is acted on in onStartCommand on
 * the main thread; it flags the worker's current loader or expander and stops the service.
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
 * IntentService queues every start intent and hands them one by one to onHandleIntent on its
 * single worker thread, so a load, save and expand never run at the same time within one instance.
 */
public class Audioplayer_1602654548_0113a2db50_PlaylistManager extends IntentService
  {
    public static String
      getActionPrefix()
      {
        return "com.solmetix.laguminang.terbaru.Audioplayer_1602654548_0113a2db50.PlaylistManager.";
      } /*getActionPrefix*/
    
    /**
     * Actions and broadcasts use this prefix, while the extras below are built from TAG, a
     * different string, so an action name and an extra key never coincide.
     */
    public static final String ACTION_PREFIX = getActionPrefix();
  /* prefixed to action and broadcast strings */
  
    private static final String TAG = "com.solmetix.laguminang.terbaru.PlaylistManager";
    
    public static final String EXTRA_STATUS = TAG + ".extra.STATUS"; /* for broadcasting current status, e.g. after loading ends abnormally */
    public static final String EXTRA_FILENAME = TAG + ".extra.FILENAME"; /* for passing a filename the Manager may include in a broadcast */
    public static final String EXTRA_PLAYLIST_ID = TAG + ".extra.PLAYLIST_ID"; /* for passing a playlist ID the Manager may include in a broadcast */
    public static final String EXTRA_MAX_AGE_MILLISECS = TAG + ".extra.MAX_AGE_MILLISECS"; /* LOAD only: maximum age of the saved playlist in millisecs; 0 means no limit */
    public static final String EXTRA_FILES_RES_ID = TAG + ".extra.FILES_RES_ID"; /* EXPAND only: string-array resource ID of the track files */
    public static final String EXTRA_TITLES_RES_ID = TAG + ".extra.TITLES_RES_ID"; /* EXPAND only: resource ID of titles of files corresponding to EXTRA_FILES_RES_ID */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = TAG + ".extra.DESCRIPTIONS_RES_ID"; /* EXPAND only: resource ID of descriptions of files corresponding to EXTRA_FILES_RES_ID */
    public static final String EXTRA_TRACK_TYPES_RES_ID = TAG + ".extra.TRACK_TYPES_RES_ID"; /* EXPAND only: resource ID of track types of files corresponding to EXTRA_FILES_RES_ID */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = TAG + ".extra.SAVE_AFTER_EXPANDING"; /* EXPAND only: saves to file specified by EXTRA_FILENAME after expanding */
    
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  /* prefixed to broadcast action strings */

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static PlaylistStatus STATUS_DEFAULT = PlaylistStatus.UNKNOWN;
    private static String PREF_STATUS = "STATUS"; /* preference key under which the current status is kept */
    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onDestroy,
     * hence volatile; the same value is mirrored to preferences by setStatus.
     */
    private volatile PlaylistStatus status = STATUS_DEFAULT;
    
    /**
     * The worker thread creates these and the main thread reads them in onStartCommand and
     * onDestroy to cancel work in progress; each holds only the most recent load/save or
     * expansion.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so once set it makes every later load or
     * expand request in this service instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance that set it; a later start of the service can
     * save or expand it.
     */
    private static Playlist currentPlaylist = null;
      // the playlist the Manager currently handles
    
    static PlaylistStatus readStatus(ContextWrapper w)
    {
      PlaylistStatus result = STATUS_DEFAULT;
      SharedPreferences sp = w.getSharedPreferences("com.solmetix.laguminang.terbaru.Audioplayer_1602654548_0113a2db50.PlaylistManager", Context.MODE_PRIVATE);
      if (sp != null)
      {
        if (sp.contains(PREF_STATUS))
        {
          result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, STATUS_DEFAULT.name()));
        } /*if*/
      } /*if*/
      return result;
    } /*readStatus*/


    /**
     * commit writes synchronously, so a readStatus call that runs after this returns sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
      SharedPreferences sp = getSharedPreferences("com.solmetix.laguminang.terbaru.Audioplayer_1602654548_0113a2db50.PlaylistManager", Context.MODE_PRIVATE);
      if (sp != null)
      {
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null)
        {
          spe.putString(key, value.name());
          spe.commit();
        } /*if*/
      } /*if*/
    } /*putStatus*/


    /**
     * Updates both copies: the field is what the broadcasts report, the preference is what the
     * static queries read.
     */
    private void setStatus(PlaylistStatus s)
      {
        status = s;
        putStatus(PREF_STATUS, s);
      } /*setStatus*/


    /**
     * EXPANDING counts as loading, since expansion builds a new playlist.
     */
    static boolean isLoading(ContextWrapper ctx)
      {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      } /*isLoading*/

    static boolean isExpanding(ContextWrapper ctx)
      {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
      } /*isExpanding*/

    /**
     * EXPANDING also counts as saving, because an expansion can end by saving to a file.
     */
    static boolean isSaving(ContextWrapper ctx)
      {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      } /*isSaving*/

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit, overriding the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String FileName)
      {
        Intent result = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1602654548_0113a2db50_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, FileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
      } /*createLoadIntent*/

    /**
     * The status sent is whatever the field holds now, so callers set the final status before
     * calling this.
     */
    private void
      broadcastError
      (
        String FileName,
        String PlaylistID
      )
      {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (FileName != null)
          {
            broadcast.putExtra(EXTRA_FILENAME, FileName);
          } /*if*/
        if (PlaylistID != null)
          {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, PlaylistID);
          } /*if*/
        broadcastManager.sendBroadcast(broadcast);
      } /*broadcastError*/

    private void
      broadcastPlaylistSaved
      (
        String FileName
      )
      {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, FileName);
        broadcastManager.sendBroadcast(broadcast);
      } /*broadcastPlaylistSaved*/


    /**
     * Any failure, whether a null playlist, a null or empty file name or an IOException from save,
     * ends as ERROR_SAVING with an error broadcast carrying the file name, which may be null.
     */
    private void
      savePlaylist
      (
        Playlist ThePlaylist, String FileName /* only to be called from onHandleIntent */
      )
      {
      
        boolean Success = false;
        
        if (ThePlaylist != null && FileName != null && ! FileName.equals(""))
          {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(ThePlaylist);
            if (loader != null)
              {
                try
                  {
                    loader.save(Audioplayer_1602654548_0113a2db50_PlaylistManager.this, FileName);
                    Success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(FileName);
                  }
                catch (IOException TooBad)
                  {
                    TooBad.printStackTrace();
                  } /*try*/
              } /*if*/
          } /*if*/
        if (!Success)
          {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(FileName, null);
          } /*if*/
      } /*savePlaylist*/

    @Override
    public void
      onCreate()
      {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so the broadcast helpers can rely on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
      } /*onCreate*/

    @Override
    public void
      onDestroy()
      {
        if (status != PlaylistStatus.SAVING) /* don't touch the loader while saving */
          {
            if (loader != null)
              {
                if (loader.isLoading() || loader.isSaving())
                  {
                    // Sets the loader state directly instead of calling a method; the load or save
                    // code is expected to see this and stop.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                  } /*if*/
              } /*if*/
          } /*if*/
        if (expander != null)
          {
            if (expander.isRunning() || expander.isPending())
              {
                expander.cancel();
              } /*if*/
          } /*if*/
        super.onDestroy();
      } /*onDestroy*/

    
    /**
     * Runs on the main thread even while the worker is busy, which is why cancelling happens here.
     * The cancel intent is still passed on to super, so it is queued and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int
      onStartCommand
      (
        Intent intent,
        int flags,
        int startId
      )
      {
        if (intent != null)
          {
            if (ACTION_CANCEL.equals(intent.getAction()))
              {
                cancelled = true;
                if (loader != null)
                  {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                  } /*if*/
                if (expander != null)
                  {
                    expander.cancel();
                  } /*if*/
                stopSelf();
              } /*if*/
          } /*if*/
        return super.onStartCommand(intent, flags, startId);
      } /*onStartCommand*/

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING). After a cancel the status
     * stays LOADING and onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist
      loadPlaylist
      (
        String FileName,
        long MaxAgeMillisecs
      )
      {
        Playlist NewPlaylist = null; /* until proven otherwise */
        loader = new Playlist.PlaylistFile();
        if (loader != null)
          {
            try
              {
                // The time is read before loading, so the time the load itself takes is not
                // counted in the age.
                long CurrentTimeMillis = System.currentTimeMillis();
                loader.load(Audioplayer_1602654548_0113a2db50_PlaylistManager.this, FileName);
                if (!loader.isCancelled() && !loader.hasFailed()) /* didn't get cancelled or fail */
                  {
                    long AgeMillisecs = CurrentTimeMillis - loader.timestamp;
                    // && binds tighter than ||, so with no limit any age passes. Example: limit
                    // 86400000, saved 90000000 ms ago gives age 90000000 > 86400000, so STALE. A
                    // timestamp in the future gives a negative age, which is also STALE unless
                    // there is no limit.
                    if (MaxAgeMillisecs <= 0 || AgeMillisecs >= 0 && AgeMillisecs <= MaxAgeMillisecs) /* not too old */
                      {
                        NewPlaylist = loader.read(Audioplayer_1602654548_0113a2db50_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before the LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(NewPlaylist);
                      }
                    else
                      {
                        setStatus(PlaylistStatus.STALE);
                      } /*if*/
                  }
                else if (loader.hasFailed())
                  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                  } /*if*/
              }
            catch (FileNotFoundException NotThere)
              {
                setStatus(PlaylistStatus.NOT_FOUND);
              }
            catch (IOException OhDear)
              {
                OhDear.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
              } /*try*/
          } /*if*/
        return NewPlaylist;
      } /*loadPlaylist*/

    /**
     * Dispatches on the intent action; each branch sets a working status first, then a final
     * status and a broadcast reporting the outcome.
     */
    @Override
    protected void
      onHandleIntent
      (
        Intent intent
      )
      {
        if (intent != null)
          {
            final String Action = intent.getAction();
            if (ACTION_LOAD.equals(Action))
              {
                setStatus(PlaylistStatus.LOADING);
                final String FileName = intent.getStringExtra(EXTRA_FILENAME);
                final long MaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l); /* default is one day (24*60*60*1000 ms) */
                if (FileName != null && !FileName.equals(""))
                  {
                    Playlist NewPlaylist = loadPlaylist(FileName, MaxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is still reported as cancelled and does not become current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander !=null && expander.isCancelled()))
                      {
                      /* loading was cancelled */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FileName, null);
                      }
                    else if (NewPlaylist != null)
                      {
                        if (NewPlaylist != null)
                          {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = NewPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, FileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, NewPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                          } /*if*/
                      }
                    else
                      {
                        // Sent for a stale, missing or unreadable file; EXTRA_STATUS carries the
                        // status loadPlaylist set, such as STALE or NOT_FOUND, so receivers can
                        // tell these apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, FileName);
                        broadcastManager.sendBroadcast(broadcast);
                      } /*if*/
                  }
                else
                  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FileName, null);
                  } /*if*/
              }
            else if (ACTION_SAVE.equals(Action))
              {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
                // playlist it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String FileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, FileName);
              }
            else if (ACTION_EXPAND.equals(Action))
              {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so a concurrent setCurrentPlaylist cannot
                // change the playlist partway through the expansion.
                Playlist ThePlaylist = currentPlaylist;
                if (ThePlaylist != null)
                  {
                    String PlaylistID = ThePlaylist.id;
                    Playlist ExpandedPlaylist = null;
                    // A missing extra reads as 0, which is not a valid resource ID for
                    // getStringArray.
                    final int FilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String FileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Trace: an empty name gives false; a null name passes the "" test, so if the
                    // flag is set savePlaylist is called and reports ERROR_SAVING.
                    final boolean SaveAfterExpanding = !"".equals(FileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled)
                      {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ThePlaylist.id);
                        return;
                      }
                    else if (ThePlaylist != null)
                      {
                        Resources r = getResources();
                        if (r != null)
                          {
                            // The expanded playlist keeps the ID, title, creator, source,
                            // annotation and info of the current one; only its tracks come from
                            // the resource arrays.
                            expander = new Playlist.PlaylistExpander(ThePlaylist.id, ThePlaylist.title);
                            if (expander != null)
                              {
                                expander.creator = ThePlaylist.creator;
                                expander.source = ThePlaylist.source;
                                expander.annotation = ThePlaylist.annotation;
                                expander.info = ThePlaylist.info;
                                // The four arrays are read as parallel lists: file, title,
                                // description and track type for each track.
                                ExpandedPlaylist = expander.expand(
                                    r.getStringArray(FilesResID),
                                    r.getStringArray(TitlesResID),
                                    r.getStringArray(DescriptionsResID),
                                    r.getStringArray(TrackTypesResID)
                                  ).build();
                              } /*if*/
                          } /*if*/
                      } /*if*/
                    // Checked first, so an expansion cancelled partway is reported as
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled())
                      {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PlaylistID);
                      }
                    else if (ExpandedPlaylist != null)
                      {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist before it becomes current
                        // and before the EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(ExpandedPlaylist);
                        if (ExpandedPlaylist != null)
                          {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = ExpandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, ExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                          } /*if*/
                        // Saving runs only after the expansion broadcast, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, and a save failure is
                        // sent as a separate error broadcast.
                        if (SaveAfterExpanding)
                          {
                            savePlaylist(ExpandedPlaylist, FileName);
                          } /*if*/
                      }
                    else
                      {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, PlaylistID);
                      } /*if*/
                  }
                else
                  {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                  } /*if*/
              }
            else if (ACTION_CANCEL.equals(Action))
              {
                /* cancelling is handled in onStartCommand */
              } /*if*/
          } /*if*/
      } /*onHandleIntent*/

    /**
     * Lets other code set the playlist that later SAVE and EXPAND requests act on, without loading
     * one from a file.
     */
    static void setCurrentPlaylist(Playlist NewCurrent)
      {
        currentPlaylist = NewCurrent;
      } /*setCurrentPlaylist*/
    
    static Playlist getCurrentPlaylist()
      {
        return currentPlaylist;
      } /*getCurrentPlaylist*/

    /**
     * IntentService requires a no-argument constructor here; the string passed to super names its
     * worker thread.
     */
    public Audioplayer_1602654548_0113a2db50_PlaylistManager()
      {
        super("Audioplayer_1602654548_0113a2db50_PlaylistManager");
      } /*Audioplayer_1602654548_0113a2db50_PlaylistManager*/

  } /*Audioplayer_1602654548_0113a2db50_PlaylistManager*/
