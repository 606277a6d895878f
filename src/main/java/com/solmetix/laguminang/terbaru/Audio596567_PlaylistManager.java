/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, choosing the
 * work by the action string of each queued intent. LOAD reads a file through Playlist.PlaylistFile
 * and keeps the result as the static current playlist. EXPAND builds a new playlist from the
 * current one plus four string-array resources through Playlist.PlaylistExpander, and can save it
 * afterwards. SAVE writes the current playlist to a file. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, where the static getStatus helpers read it, and reports
 * results as local broadcasts; CANCEL is acted on in onStartCommand on the calling thread.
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

//****************************************************************************************
// Audio596567_PlaylistManager
//****************************************************************************************

// Background service for PlaylistLoader & PlaylistExpander
public class Audio596567_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent picks its branch by comparing the intent action with these strings; CANCEL
	 * does its work in onStartCommand, and its onHandleIntent branch is empty.
	 */
	public static final String ACTION_LOAD = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.action.SAVE";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * the error and not-loaded broadcasts carry the status name under EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * These extra keys are private, so only code in this class can put them into an intent;
	 * createLoadIntent is the one such builder here.
	 */
	private static final String EXTRA_FILENAME = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solmetix.laguminang.terbaru." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file used by getStatus and saveStatus; getPrefsName appends a dot,
	 * and neither of those methods calls it.
	 */
	public static final String PREFS_NAME = "com.solmetix.laguminang.terbaru." +
			"Audio596567.PlaylistManager";
	public static String getPrefsName() { 
		return PREFS_NAME + ".";
	}
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a service instance that stops after its queue empties; only
	 * a successful, uncancelled LOAD or EXPAND, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Puts a max age of 0, which turns off the staleness test in loadPlaylist because that test
	 * needs maxAgeMillis > 0; the 24-hour default in onHandleIntent applies only when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
        		null, context, Audio596567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, setting the
     * matching status in each case except cancel, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {

		Playlist playlist = null;
    	
		// Stored in the field before loading so a CANCEL arriving mid-load can mark this same
		// object as cancelled.
		storage = new Playlist.PlaylistFile();
		
		if (storage == null) return playlist;
		
		try {
			long loadTime;
			
			// Taken before the load so age is measured from when loading began.
			loadTime = System.currentTimeMillis();
			
			storage.load(this, file);
			
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Example: max age 86,400,000 ms (24 h) and a file stamped 25 h earlier give age
			// 90,000,000, which is above the limit, so the result is STALE; a timestamp in the
			// future gives a negative age and is also STALE.
			long age = loadTime - storage.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
   				//playlist is stale
   				setStatus(PlaylistStatus.STALE);
           		return playlist;
            }
			playlist = storage.read(this);
			
       		// The caller, not this method, stores the result as currentPlaylist, and only after
       		// checking for cancellation.
       		setStatus(PlaylistStatus.FRESH);

       		//not set as currentPlaylist here
    		AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e) {
    		// A missing file gets NOT_FOUND, kept apart from ERROR_LOADING for other I/O failures.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
		return playlist;
	}	
	
	/**
	 * Reads the status persisted by saveStatus, giving UNKNOWN when the key was never written;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences preferences;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
			preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				String name = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()); 
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * that carries no filename or id.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {
		if ((aPlaylist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field so onDestroy and CANCEL see the save; onDestroy leaves it running
		// while status is SAVING.
		storage = new Playlist.PlaylistFile(aPlaylist); 
				
		if (storage == null) return;
		
		try {
			storage.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
       	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
			
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio596567_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio596567_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field so receivers learn which failure happened; filename and id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio596567_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio596567_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio596567_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio596567_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio596567_PlaylistManager() {
		super("Audio596567_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading and as saving in the helpers below, as well as here.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {            
		super.onCreate();
		// Created before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an ongoing load or save as cancelled, except while status is SAVING, and cancels
		// an expander that is pending or running.
		if ((status != PlaylistStatus.SAVING) && (storage != null) &&
				(storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
   		if (expander != null && (expander.isPending() || expander.isRunning())) {
   			expander.cancel();
   		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent aIntent) {

	    // A null intent is ignored without touching the status.
	    if (aIntent == null) return;
	    
        final String action = aIntent.getAction(); 

		Resources resources;
		String filename;
		String[] files; 
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Playlist playlist;
		
		if (Audio596567_PlaylistManager.ACTION_LOAD.equals(action)) {

    		setStatus(PlaylistStatus.LOADING);
          	
 			filename = aIntent.getStringExtra(Audio596567_PlaylistManager.EXTRA_FILENAME);
 			// 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age extra.
 			long maxAgeMillis = 24L*60*60*1000L;
 			maxAgeMillis = aIntent.getLongExtra(Audio596567_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
 					maxAgeMillis);
			// LOADING was already written above; an empty filename replaces it with ERROR_LOADING.
			if ((filename == null) || ("".equals(filename))) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// The cancelled flag is set on the main thread and may flip during the load; once set
			// it stays true for this instance, so later LOAD and EXPAND intents also report
			// cancellation.
			if ((cancelled) 
					|| ((storage != null) && storage.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
				return;
			}
			else if (playlist != null) {
				if (playlist != null) {
					// The loaded playlist becomes current only on this path, after both the null
					// and cancel checks.
					Intent intent = new Intent();
					intent.setAction(Audio596567_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intent.putExtra(Audio596567_PlaylistManager.EXTRA_FILENAME, filename);
					intent.putExtra(Audio596567_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			}				
			else {
				// The status extra tells the receiver why no playlist came back: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING if storage was cancelled without the flag.
				Intent intent = new Intent();
				intent.setAction(Audio596567_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio596567_PlaylistManager.EXTRA_STATUS, status.name());
				intent.putExtra(Audio596567_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}

		} else if (Audio596567_PlaylistManager.ACTION_EXPAND.equals(action)) {

			boolean saveAfterExpanding;
			
    		setStatus(PlaylistStatus.EXPANDING);
			
    		// Expansion always starts from the current playlist; with none, the error broadcast
    		// has neither filename nor id.
    		playlist = currentPlaylist;
      		if (playlist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
				return;
      		}
      		
      		String playlistId = playlist.id;    		
			resources = getResources();
   			// Each resource id is 0 when its extra is absent.
   			int filesResId = aIntent.getIntExtra(Audio596567_PlaylistManager.EXTRA_FILES_RES_ID, 0);
   			int titlesResId = aIntent.getIntExtra(Audio596567_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
   			int descriptionsResId = aIntent.getIntExtra(Audio596567_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
   			int trackTypesResId = aIntent.getIntExtra(Audio596567_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
   			filename = aIntent.getStringExtra(Audio596567_PlaylistManager.EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test and then
			// savePlaylist reports ERROR_SAVING.
			saveAfterExpanding = (!("".equals(filename)) &&  
					aIntent.getBooleanExtra(Audio596567_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) { 
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlist.id);
				playlist = null;
				return;
			}				
			else if ((playlist == null) || (resources == null)) playlist = null;
			else {
				// Kept in the field so CANCEL and onDestroy can stop it; it takes the id, title,
				// creator, annotation, info and image of the current playlist, and expand plus
				// build give a new playlist.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander == null) playlist = null;
				else {
					files = (String[]) resources.getStringArray(filesResId);
					titles = (String[]) resources.getStringArray(titlesResId);
					descriptions = (String[]) resources.getStringArray(descriptionsResId);
					trackTypes = (String[]) resources.getStringArray(trackTypesResId);
					expander.creator = playlist.creator;
					expander.annotation = playlist.annotation;
					expander.info = playlist.info;
					expander.image = playlist.image;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}					
			// A cancel during expansion wins over any result, and the expanded playlist is
			// dropped.
			if ((expander != null) && (expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
				return;
			}
			// Order: EXPANDED status, AudioService notified, current playlist replaced, expanded
			// broadcast, then the optional save with its own status and broadcast.
			if (playlist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	       		AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent intent = new Intent();
					intent.setAction(Audio596567_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intent.putExtra(Audio596567_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);		
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
			}
		} else if (Audio596567_PlaylistManager.ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or, for bad input, ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			filename = aIntent.getStringExtra(Audio596567_PlaylistManager.EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (Audio596567_PlaylistManager.ACTION_CANCEL.equals(action)) {
		}		
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
        // Runs on the main thread before the intent joins the queue, so cancel acts at once rather
        // than waiting behind the current work; the CANCEL intent is still queued by super, and
        // stopSelf leads to onDestroy.
        if ((intent != null) && (Audio596567_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
    		cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
   			if (expander != null) {
   				expander.cancel();
   			}
            stopSelf();
    	}

    	return super.onStartCommand(intent, flags, startId);
    }
	
	
}
