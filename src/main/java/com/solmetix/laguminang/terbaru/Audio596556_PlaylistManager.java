/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query helpers can check progress
 * from any ContextWrapper without a reference to the service. A loaded or expanded playlist is
 * kept in a static field that the expand and save actions read as their input, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the calling
 * thread, setting flags that the worker checks after its long steps.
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

public class Audio596556_PlaylistManager extends IntentService
{

  private static final String ACTION_LOAD = "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR =
      "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFS_NAME = "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager";
  private static final String PREFS_STATUS_KEY = "STATUS";
  /**
   * Shared across threads with no synchronisation; only onHandleIntent and setCurrentPlaylist
   * assign it, and a load result is stored here only after the cancel check passes.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by the worker thread and marked CANCELLED from onStartCommand and onDestroy, hence
   * volatile; each load or save replaces it with a new PlaylistFile.
   */
  private volatile Playlist.PlaylistFile storage;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel request and not reset in this class, so it holds for every later request
   * handled by this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError reads it for the EXTRA_STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;


  public static String getPrefsKeyPrefix()
  {
    // Builds the same text as PREFS_NAME followed by a dot.
    return "com.solmetix.laguminang.terbaru.Audio596556.PlaylistManager" + '.';
  }


  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent intent = new Intent(ctx, Audio596556_PlaylistManager.class);
    intent.setAction(ACTION_LOAD);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
    // without this extra onHandleIntent would use its one-day default.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }


  static Playlist getCurrentPlaylist()
  {
	  return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
	  currentPlaylist = playlist;
  }


  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // This local shadows the static currentPlaylist; the static field is updated by
    // onHandleIntent, not here.
    Playlist currentPlaylist = null;
    this.storage = new Playlist.PlaylistFile();
    
    if (this.storage != null)
    {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      try
      {
        // The time is taken before loading, so the age is measured from when the load began.
        long timeNow = System.currentTimeMillis();
        this.storage.load(this, filename);
        
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          long playlistAge = timeNow - this.storage.timestamp;
          
          // With maxAge 86400000 and a file 90000000 ms old the age exceeds maxAge, giving STALE
          // and a null result; a negative age, from a timestamp in the future, is also STALE, and
          // maxAge 0 skips the test.
          if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge))
          {
	      setStatus(PlaylistStatus.STALE);
          }
          else
          {
            currentPlaylist = this.storage.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist and sends its
            // broadcast.
            com.solmetix.laguminang.terbaru.AudioService.onPlaylistLoaded(currentPlaylist);
          }
        }
        else if (this.storage.hasFailed())
        {
          // A cancelled load sets no status here, leaving LOADING for onHandleIntent to replace
          // with CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file maps to NOT_FOUND without printing a stack trace, unlike other I/O
        // failures.
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }
    
    return currentPlaylist;
  }


  static boolean isExpanding(ContextWrapper ctx)
  {
    // All status queries read the persisted value, not the field, so they reflect the last
    // setStatus from any instance.
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }



  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }


  /**
   * Returns UNKNOWN when the key has never been written; otherwise parses the enum name stored by
   * saveStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences audioPrefs = ctx.getSharedPreferences(PREFS_NAME,
      MODE_PRIVATE);
    
    if (audioPrefs != null && audioPrefs.contains(PREFS_STATUS_KEY))
    {
      status = PlaylistStatus.valueOf(audioPrefs.getString(PREFS_STATUS_KEY,
        PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  

  public Audio596556_PlaylistManager()
  {
    super("Audio596556_PlaylistManager");
  }
  

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before onStartCommand and onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      // Cancel is acted on here on the main thread rather than waiting in the worker queue behind
      // the request it is meant to stop.
      if (ACTION_CANCEL.equals(action))
      {
        this.cancelled = true;
        
        if (this.storage != null)
        {
          this.storage.state =
            Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        
        if (this.expander != null)
        {
          this.expander.cancel();
        }
        
        // Stopping the service leads to onDestroy, which runs its own cancellation of storage and
        // expander.
        stopSelf();
      }
    }
    
    // The cancel intent still goes to super, so it is queued and later reaches the empty CANCEL
    // branch of onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }



  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
        // load playlist from intent
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
          86400000L);
        
        // A null or empty name fails without touching storage; a null name is left out of the
        // error broadcast.
        if (filename == null || "".equals(filename))
        {
  	    setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
	      Playlist newPlaylist = loadPlaylist(filename, maxAge);
	
	      // The cancel check comes before the success test, so a playlist read before a cancel
	      // arrived is discarded and the static field keeps its old value.
	      if (cancelled ||
	        (this.storage != null && this.storage.isCancelled()) ||
	        (this.expander != null && this.expander.isCancelled()))
	      {
	        setStatus(PlaylistStatus.CANCELLED_LOADING);
	        broadcastError(filename, null);
	      }
	        
	      else if (newPlaylist != null)
	      {
	        if (newPlaylist != null)
	        {
	          Intent broadcastIntent = new Intent();
	          broadcastIntent.setAction(Audio596556_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	          // Stored so that later expand and save requests use this playlist.
	          currentPlaylist = newPlaylist;
	          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	          this.broadcastManager.sendBroadcast(broadcastIntent);
	        }
	      }
	      else
	      {
		      Intent broadcastIntent = new Intent();
		      broadcastIntent.setAction(Audio596556_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		      // status holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
		      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        this.broadcastManager.sendBroadcast(broadcastIntent);
	      }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = getCurrentPlaylist();
        String playlistId = null;
        Playlist newPlaylist = null;
        
        if (currentPlaylist != null)
        {
      	  playlistId = currentPlaylist.id;
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.
	          getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
	            0);
	        String newFilename = intent.getStringExtra(EXTRA_FILENAME);
		      boolean saveAfterExpanding = false;
		      
		      // A null filename is not equal to the empty string, so the save flag is still read;
		      // savePlaylist then rejects the null name with ERROR_SAVING.
		      if (!"".equals(newFilename))
		      {
		        saveAfterExpanding = 
		          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		      }
		      
		      // Cancelled before any expander is built, so this branch returns at once with the
		      // source playlist id.
		      if (this.cancelled)
		      {
	  	      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	      broadcastError(null, currentPlaylist.id);
	    	      return;
		      }
		      else if (currentPlaylist != null)
		      {
		        Resources resources = getResources();
		        
		        if (resources != null)
		        {
		          this.expander = 
		            new Playlist.PlaylistExpander(currentPlaylist.id,
		              currentPlaylist.title);
		          if (this.expander != null)
		          {
  		            String[] files = resources.getStringArray(filesResId);
  		            String[] titles = resources.getStringArray(titlesResId);
  		            String[] descriptions =
  		              resources.getStringArray(descriptionsResId);
  		            String[] trackTypes =
  		              resources.getStringArray(trackTypesResId);
  		            // The expander starts from the source id and title, and these copies carry its
  		            // creator, image, annotation and info into the built playlist.
  		            this.expander.creator = currentPlaylist.creator;
  		            this.expander.image = currentPlaylist.image;
  		            this.expander.annotation = currentPlaylist.annotation;
  		            this.expander.info = currentPlaylist.info;
			        	newPlaylist = this.expander.
			        	  expand(files, titles, descriptions, trackTypes).
			        	  build();
		          }
		        }
		      }
  
		      // As with loading, a cancel wins over a result, so a playlist built while the
		      // expander was cancelled is dropped.
		      if (this.expander != null && this.expander.isCancelled())
		      {
	  	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	      broadcastError(null, playlistId);
		      }
		      else if (newPlaylist != null)
		      {
		        setStatus(PlaylistStatus.EXPANDED);
		        
		        // AudioService is told before the static field is replaced and the broadcast is
		        // sent.
		        AudioService.onPlaylistExpanded(newPlaylist);
		        
		        if (newPlaylist != null)
		        {
		          Intent broadcastIntent = new Intent();
		          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		          Audio596556_PlaylistManager.currentPlaylist = newPlaylist;
		          
		          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		          this.broadcastManager.sendBroadcast(broadcastIntent);
		        }
  
		        // The save runs on the same worker thread after the broadcast, so EXPANDED is
		        // followed by SAVING and then SAVED or ERROR_SAVING.
		        if (saveAfterExpanding)
		        {
		          savePlaylist(newPlaylist, newFilename);
		        }
		      }
		      else
		      {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, playlistId);
		      }
        }
        else
        {
	      // No current playlist exists, so the error broadcast carries neither filename nor id.
	      setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
	      // Saves the static playlist; savePlaylist then sets SAVING again or ERROR_SAVING on bad
	      // input.
	      setStatus(PlaylistStatus.SAVING);
	      savePlaylist(currentPlaylist,
	        intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }
  

  @Override
  public void onDestroy()
  {
    // While the status field is SAVING the storage is not cancelled, so a save in progress may
    // complete.
    if (this.status != PlaylistStatus.SAVING)
    {
      if (this.storage != null && (this.storage.isLoading() || this.storage.isSaving()))
      {
        this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }

    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
    {
      this.expander.cancel();
    }
    
    super.onDestroy();
  }
  
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated first, then prefs; commit writes synchronously, so readStatus sees the
    // new value once this returns.
    this.status = newStatus;
    saveStatus(PREFS_STATUS_KEY, newStatus);
  }


  /**
   * Broadcasts EXTRA_STATUS and optionally EXTRA_FILENAME and/or
   * EXTRA_PLAYLIST_ID as extras. Pass null if those values should not be
   * broadcasted.
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers must call setStatus before this; every call site
    // in this class does.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(broadcastIntent);
  }


  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }


  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME,
      MODE_PRIVATE);
    
    if (audioPrefs != null)
    {
      SharedPreferences.Editor editor = audioPrefs.edit();
      
      if (editor != null)
      {
        // Stores the enum name, which readStatus turns back into a PlaylistStatus with valueOf.
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }


  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, as when saving before any load, is reported as ERROR_SAVING with the
    // filename if present.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
	    setStatus(PlaylistStatus.SAVING);
	    // Replacing storage means a cancel or onDestroy during the save targets this file rather
	    // than an earlier load.
	    this.storage = new Playlist.PlaylistFile(playlist);
	    
	    if (this.storage != null)
	    {
		    try
		    {
		      this.storage.save(this, filename);
		      setStatus(PlaylistStatus.SAVED);
		      // The saved broadcast is sent only when save returns without an IOException.
		      broadcastPlaylistSaved(filename);
		    }
		    catch (IOException e)
		    {
		      e.printStackTrace();
		      setStatus(PlaylistStatus.ERROR_SAVING);
		      broadcastError(filename, null);
		    }
	    }
    }
  }


}
