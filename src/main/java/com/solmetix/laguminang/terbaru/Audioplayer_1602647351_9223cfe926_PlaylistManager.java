/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and, if it is recent enough, keeps it in a static current playlist. EXPAND
 * rebuilds that current playlist from four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each step records a status both in a volatile field and
 * in private shared preferences, so the static query methods can read it from any context. Results
 * go out as local broadcasts, and a CANCEL intent flags the running loader or expander and stops
 * the service.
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

public class Audioplayer_1602647351_9223cfe926_PlaylistManager extends IntentService {

	private LocalBroadcastManager localBroadcast;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread in onHandleIntent,
	 * so a cancel can land in the middle of a job.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by LOAD, EXPAND and SAVE, by every instance of the service and by
	 * the static getter and setter below.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile fileLoader;
	/**
	 * Kept in a field only so that onStartCommand and onDestroy can reach and cancel an expansion
	 * that is still running.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1602647351_9223cfe926_PlaylistManager() {
		super("Audioplayer_1602647351_9223cfe926_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, which accepts a cached file of any age; without this extra,
	 * onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.action.LOAD", null, context, Audioplayer_1602647351_9223cfe926_PlaylistManager.class);
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, on an I/O error, or when the file is stale, cancelled
	 * or failed. Status records why, except that a cancel leaves it at LOADING. Example:
	 * started at 10,000 with a timestamp of 4,000 gives an age of 6,000, which a one-day max age
	 * accepts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
		playlist = null;
		this.fileLoader = new Playlist.PlaylistFile();
		if (fileLoader!=null) {
			// Taken before the load, so the age does not include the load time. A timestamp of
			// 12,000 with a start of 10,000 gives an age of -2,000, which is rejected as STALE
			// unless the max age is zero or less.
			long startedAt = System.currentTimeMillis();
			try {
				this.fileLoader.load(Audioplayer_1602647351_9223cfe926_PlaylistManager.this, filename);
				if ((!this.fileLoader.isCancelled()) && (!this.fileLoader.hasFailed())) {
					long age = startedAt - this.fileLoader.timestamp;
					// A max age of zero or less accepts a cached playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before onHandleIntent checks for a cancel, so this call still
						// gets the playlist even when the broadcast is later replaced by an error.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				} else if (this.fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before super queues it. A CANCEL
		// therefore acts while an earlier intent is still being handled, and its queued copy later
		// reaches an empty branch in onHandleIntent.
		if ((intent != null) && ("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (this.expander !=null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.fileLoader != null) && ((this.fileLoader.isLoading()) || (this.fileLoader.isSaving()))) {
				this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// Only an expansion that is pending or running gets cancelled.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms (24 × 60 × 60 × 1000) is one day.
				long maxAge = intent.getLongExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename skips loading and sends an error with ERROR_LOADING;
				// broadcastError omits a null filename.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel flag and the loader and expander states are checked again after
					// the load, so a CANCEL that arrives during the read wins over a playlist that
					// was read successfully.
					if ((!this.cancelled) && ((this.fileLoader == null) || (!this.fileLoader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Playlist loadedPlaylist = playlist;
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", filename);
							localBroadcast.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.action.EXPAND"
					.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever an earlier LOAD or setCurrentPlaylist stored. If
				// nothing is stored, the error broadcast carries neither a filename nor a playlist
				// id.
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four IDs must name string-array resources. The default of 0 is not a
					// valid resource ID, so getStringArray would throw
					// Resources.NotFoundException.
					int intExtra = intent.getIntExtra(
							"com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					int intExtra2 = intent.getIntExtra(
							"com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int intExtra3 = intent.getIntExtra(
							"com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int intExtra4 = intent.getIntExtra(
							"com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent
							.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME");
					// Saving needs the flag to be true and the filename to be non-empty. A null
					// filename passes this check because "".equals(null) is false, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = (!"".equals(filename))
							&& (intent.getBooleanExtra(
							"com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
					// A cancel that arrived before expansion began ends the job here with
					// CANCELLED_EXPANDING and the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = super.getResources();
						if (resources != null) {
							// Creator, annotation, info and image are copied from the current
							// playlist before expand, so the built result keeps them alongside the
							// new track arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander !=null) {
								String[] files_full = resources.getStringArray(intExtra);
								String[] titles_raw = resources.getStringArray(intExtra2);
								String[] descriptions_raw = resources.getStringArray(intExtra3);
								String[] types_raw = resources.getStringArray(intExtra4);
								expander.creator = playlist.creator;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expander.image = playlist.image;
								playlist = expander.expand(files_full, titles_raw, descriptions_raw, types_raw).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after expand returns, so a cancel that arrives during expansion
					// discards the result and reports CANCELLED_EXPANDING.
					if ((this.expander == null) || (!this.expander.isCancelled())) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Playlist pl = playlist;
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the loaded playlist with the expanded one before the
								// broadcast goes out, and before any save reads it.
								currentPlaylist = pl;
								broadcastIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID",
										pl.id);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
							if (save) {
								// Runs only after the EXPANDED broadcast has been sent, so a
								// failed save shows up as a separate error broadcast.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again; if no playlist is current, the job ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME"));
			} else if ("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside the service can query it; a
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus;
		SharedPreferences sharedPreferences;
		PlaylistStatus validStatus;
		validStatus = PlaylistStatus.UNKNOWN;
		sharedPreferences = context.getSharedPreferences("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			playlistStatus = validStatus;
		} else if (sharedPreferences.contains("STATUS")) {
			// The stored string always comes from name() in saveStatus, so valueOf maps it back to
			// the same constant.
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			playlistStatus = validStatus;
		}

		return playlistStatus;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means onDestroy now checks the saver's state, not that of an
			// earlier load.
			this.fileLoader = new Playlist.PlaylistFile(playlist);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field that broadcasts read and the persisted copy that readStatus
	 * reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist currentPlaylist) { Audioplayer_1602647351_9223cfe926_PlaylistManager.currentPlaylist = currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status extra is read from the field at send time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS", status
				.name());
		if (filename!=null)
			intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId!=null)
			intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME",
				filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.solmetix.laguminang.terbaru.Audioplayer_1602647351_9223cfe926.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another context sees the new value
				// once setStatus returns.
				editor.commit();
			}
		}
	}
}
