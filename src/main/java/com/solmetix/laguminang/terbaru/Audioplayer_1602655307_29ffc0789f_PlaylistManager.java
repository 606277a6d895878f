/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread. Callers start each
 * job with an intent built from the action and extra keys declared here. Each job records its
 * progress as a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static getters even when the service is not running. Results
 * go out as local broadcasts. A loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE read. A CANCEL intent is handled in onStartCommand on the main thread: it flags the
 * in-flight file or expander and stops the service.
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

public class Audioplayer_1602655307_29ffc0789f_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.solmetix.laguminang.terbaru.Audioplayer_1602655307_29ffc0789f";
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

	/**
	 * Shared by every service instance and by callers. It is set after a successful load or
	 * expansion, or through setCurrentPlaylist, and it is the input that EXPAND and SAVE work on.
	 */
	private static Playlist currentPlaylist = null; 

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset in this class, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

	public static class Actions {

		public static final String PREFIX = "com.solmetix.laguminang.terbaru.Audioplayer_1602655307_29ffc0789f.PlaylistManager.action.";

		public static final String LOAD = PREFIX + "LOAD";
		public static final String EXPAND = PREFIX + "EXPAND";
		public static final String SAVE = PREFIX + "SAVE";
		public static final String CANCEL = PREFIX + "CANCEL";

	}

	public static class Broadcasts {

		public static final String PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

		public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";

		public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";

		public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";

		public static final String ERROR = PREFIX + "ERROR";

	}

	public static class Extras {

		public static final String PREFIX = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.";

		public static final String FILENAME = PREFIX + "FILENAME";
		public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
		public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";

		public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";

		public static final String STATUS = PREFIX + "STATUS";

	}


	public Audioplayer_1602655307_29ffc0789f_PlaylistManager() {

		super("Audioplayer_1602655307_29ffc0789f_PlaylistManager");

	}


	public static String getNamePrefix() {

		return PACKAGE_NAME + ".PlaylistManager.";

	}


	/**
	 * Reads the last status persisted by setStatus and returns UNKNOWN when none is stored. A
	 * stored string that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;

	}


	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

	}


	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);

	}


	/**
	 * EXPANDING is reported as saving too, because an expand job may finish by calling
	 * savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}


	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}


	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	}


	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(Audioplayer_1602655307_29ffc0789f_PlaylistManager.Actions.LOAD, null, context, Audioplayer_1602655307_29ffc0789f_PlaylistManager.class);

		i.putExtra(Extras.FILENAME, filename);

		// A maximum age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
		// Without this extra, onHandleIntent falls back to one day, 86400000 ms.
		i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

		return i;

	}


	/**
	 * Returns the read playlist only when the file loaded without cancel or failure and is fresh
	 * enough. Otherwise it returns null and the status gives the reason: STALE, NOT_FOUND or
	 * ERROR_LOADING. The file object is stored in the field so a CANCEL can mark it while load
	 * runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {

			try {

				// Taken before load, so the time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// If open is cancelled or fails without throwing, the result stays null; a cancel
				// leaves the status at LOADING, a failure sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// A non-positive maximum age accepts any saved playlist.
					long interval = now - playlistFile.timestamp;
					// Example: with a maximum of 86400000 and a timestamp two hours old, the
					// interval is 7200000, which is within range, so the result is FRESH. A
					// timestamp in the future gives a negative interval, which counts as STALE
					// whenever a positive maximum is set.
					if (maxAgeMillisecs <= 0 || !(interval < 0 || interval > maxAgeMillisecs)) {

						result = playlistFile.read(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent updates currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}

				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return result;

	}


	/**
	 * Updates the field that broadcasts read and persists the name for the static getters. commit
	 * writes synchronously, so a poll right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatus(STATUS, status);

	}


	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}

		}

	}


	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}


	@Override	
	public void onDestroy() {

		// A save in progress is allowed to finish. Any other running load or save on the file is
		// marked cancelled, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();

	}


	@Override	
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (Actions.LOAD.equals(action)) {

				// LOADING is persisted before the filename is checked, so pollers see activity at
				// once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Extras.FILENAME);

				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel seen through any of the three flags turns the outcome into
					// CANCELLED_LOADING with an ERROR broadcast, even if a playlist was read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {

								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(Broadcasts.PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced only on success, so later EXPAND and SAVE jobs work on
								// this playlist.
								currentPlaylist = playlist;

								playlistLoadedIntent.putExtra(Extras.FILENAME, filename);

								playlistLoadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(playlistLoadedIntent);
							}

						}
						else {

							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status carries why nothing loaded, for example STALE or
							// NOT_FOUND.
							playlistNotLoadedIntent.putExtra(Extras.STATUS, status.name());
							playlistNotLoadedIntent.putExtra(Extras.FILENAME, filename);

							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}

					}
					else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					}

				}
				else {

					// Reached when the filename extra is absent or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

			}
			else if (Actions.EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					String originalPlaylistId = playlist.id;
					// All four array ids are required. A missing extra leaves 0, which
					// Resources.getStringArray rejects with NotFoundException.
					int filesResId =  intent.getIntExtra(Extras.FILES_RES_ID, 0);
					int titlesResId =  intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptionsResId =  intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =  intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					// A cancel that arrived before this job started ends it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}

					else if (playlist != null) {

						Resources resources = getResources();

						if (resources != null) {

							// Stored in the field before expanding, so CANCEL or onDestroy can
							// cancel it mid-run.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {

								String[] fileNames = resources.getStringArray(filesResId);
								String[] soundTitleNames = resources.getStringArray(titlesResId);
								String[] descriptionNames = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);

								// The expander receives the source playlist's id and title, plus
								// these metadata fields.
								expander.creator = playlist.creator;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expander.image = playlist.image;

								expandedPlaylist = expander.expand(fileNames, soundTitleNames, descriptionNames, trackTypeNames).build();
							}
							else {
								expandedPlaylist = null;
							}		
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built. The error carries the id
					// of the playlist before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}				
					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before currentPlaylist is swapped and the broadcast
						// is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							playlistExpandedIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(playlistExpandedIntent);

						}

						// The save runs synchronously on this worker thread after the EXPANDED
						// broadcast. It moves the status to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}

					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, originalPlaylistId);

					}

				}
				else {

					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				}

			}
			else if (Actions.SAVE.equals(action)) {

				// SAVING is set before any input is checked; savePlaylist sets it again once the
				// input is valid.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Extras.FILENAME);

				savePlaylist(playlist, filename);

			}
			else if (Actions.CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand.

			}

		}

	}


	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets onDestroy see this save. While the status is SAVING,
			// onDestroy leaves the file alone.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
				
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);					
				broadcastPlaylistSaved(filename);					
				return;
			
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);		

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any running expander
				// again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}


	private void broadcastPlaylistSaved(String filename) {

		Intent playlistSavedIntent = new Intent();

		playlistSavedIntent.setAction(Broadcasts.PLAYLIST_SAVED);

		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistSavedIntent.putExtra(Extras.FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(playlistSavedIntent);

	}


	/**
	 * Carries the current status name so receivers can tell which stage failed. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();

		errorIntent.setAction(Broadcasts.ERROR);

		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(Extras.STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(Extras.FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(errorIntent);

	}

}
