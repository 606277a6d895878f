/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the volatile field and in private shared preferences through setStatus, so other components can
 * query progress with readStatus and the is… helpers using only a ContextWrapper. Outcomes go out
 * as local broadcasts carrying filename, playlist id or status extras. The playlist from the last
 * successful load or expansion sits in a static field that EXPAND and SAVE read, so those actions
 * need an earlier LOAD or setLoadedPlaylist. A CANCEL intent is acted on in onStartCommand, ahead
 * of the queue.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service to handle the loading, expanding and saving of Playlists.
 * Results are reported through local broadcasts, and the current status is kept
 * in the shared preferences.
 */
public class Audioplayer_1602655173_067cdb7a39_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; replaced by a successful LOAD or EXPAND
	 * and read as the template for EXPAND and the data for SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
	 * the worker thread is doing.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; after that, any LOAD or EXPAND this instance handles ends as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1602655173_067cdb7a39_PlaylistManager() {
		super("Audioplayer_1602655173_067cdb7a39_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service.
	 */
	static Intent createLoadIntent(Context context, String source) {
		Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1602655173_067cdb7a39_PlaylistManager.class);
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", source);
		// A max age of 0 disables the staleness check
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the playlist from the given file into memory. If the file is older than the
	 * allowed age, the playlist is not read. May return null if the file is stale,
	 * missing or cannot be read.
	 */
	private Playlist loadPlaylist(String source, long maxPlaylistAgeMillisec) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before load so the time spent loading does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(Audioplayer_1602655173_067cdb7a39_PlaylistManager.this, source);
				// If the store is cancelled or failed after loading, nothing is read and null is
				// returned; a cancel leaves the status unchanged, a failure sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with the one-day default of 86,400,000 ms, a file saved two days
					// ago gives an age of about 172,800,000 and is STALE; a timestamp in the
					// future gives a negative age and is STALE too.
					final long age = currentTime - playlistStore.timestamp;
					if (maxPlaylistAgeMillisec > 0 && (age < 0 || age > maxPlaylistAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistStore.read(Audioplayer_1602655173_067cdb7a39_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (playlistStore.hasFailed()) {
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
	 * Returns UNKNOWN when no status was ever written; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper receiver) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = receiver.getSharedPreferences(
				"com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * The common prefix shared by this service's action and broadcast strings.
	 */
	public static String getActionPrefix() {
		return "com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist data) {
		loadedPlaylist = data;
	}

	private void savePlaylist(Playlist data, String filename) {
		// A missing playlist or a null or empty filename ends as ERROR_SAVING with an ERROR
		// broadcast that carries no playlist id.
		if (data == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFile(data);
		if (playlistStore == null) return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field and the stored preference are set together so in-process and cross-component
		// readers agree.
		putPreference("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putPreference(String key, PlaylistStatus data) {
		SharedPreferences preferences = getSharedPreferences(
				"com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, data.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				preferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the value set just before the call, which tells receivers which
		// step failed.
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/////////////////////////////////////////////////////////////////////////
	// Accessor methods for other classes
	/////////////////////////////////////////////////////////////////////////

	static boolean isExpanding(ContextWrapper receiver) {
		PlaylistStatus currentStatus = readStatus(receiver);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper receiver) {
		PlaylistStatus currentStatus = readStatus(receiver);
		// EXPANDING counts as loading as well.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper receiver) {
		PlaylistStatus currentStatus = readStatus(receiver);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any broadcast; onCreate is called before any onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service terminates. Cancels an ongoing load (but not a save)
	 * and an ongoing expansion.
	 */
	@Override
	public void onDestroy() {
		// A save that is under way is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving())
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// Stops an expansion that is running or still pending.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Performs load, expand or save actions, then broadcasts the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String source = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
			// Falls back to one day when the extra is absent; intents from createLoadIntent pass 0
			// instead.
			long maxPlaylistAgeMillisec = intent.getLongExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

			if (source == null || "".equals(source)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(source, null);
				return;
			}
			Playlist result = loadPlaylist(source, maxPlaylistAgeMillisec);
			// Cancellation wins over the result: even a playlist that loaded is discarded and
			// CANCELLED_LOADING is broadcast.
			if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(source, null);
				return;
			}
			// The status extra tells why nothing was loaded, for example STALE or NOT_FOUND as set
			// by loadPlaylist.
			if (result == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
				resultIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", source);
				broadcaster.sendBroadcast(resultIntent);
			} else {
				if (result != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = result;
					resultIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", source);
					resultIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
		} else if ("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so the rest of the expansion works from the same template.
			Playlist template = loadedPlaylist;
			Playlist result = null;
			String id = null;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				id = template.id;
				// The four array ids default to 0 when absent; getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResourceId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResourceId = intent.getIntExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
				// A null filename passes this check when the flag is set; savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] types = resources.getStringArray(typesResourceId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// The expanded playlist keeps the template's creator, annotation, info
							// and image.
							expander.creator = template.creator;
							expander.annotation = template.annotation;
							expander.info = template.info;
							expander.image = template.image;
							result = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// An expander cancelled during expand discards its result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the PLAYLIST_EXPANDED
					// broadcast.
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the loaded playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = result;
						resultIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcaster.sendBroadcast(resultIntent);
					}
					if (saveAfterExpanding) {
						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		} else if ("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
			// Saves whatever the static field holds; null ends as ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if ("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, before queued work is processed:
	 * marks the service as cancelled, stops ongoing loading and expanding, and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.solmetix.laguminang.terbaru.Audioplayer_1602655173_067cdb7a39.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				// Marking the store CANCELLED is what loadPlaylist and onHandleIntent check
				// through isCancelled.
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels any pending or
				// running expansion.
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where its branch
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
