/*
 * Runs the screen of one audio playlist: a track list plus a control bar, kept in step with a
 * playback service (AudioService) and a download cache service (AudioCacheService) that it binds
 * in onStart and releases in onStop. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by the Audio596567_PlaylistManager service, whose replies
 * arrive as local broadcasts that install the list here and hand it to the playback service.
 * Player and cache events also arrive as local broadcasts and redraw the seek bar, title, buttons
 * and rows, but only while the shown list is the one the service plays. A row's context menu leads
 * to track info dialogs, to setting a ringtone, notification or alarm sound through permission
 * steps, to sharing, and to cache download, delete and rewind actions. Repeat and shuffle choices
 * are stored in shared preferences and win over the modes a loaded list carries.
 */
package com.solmetix.laguminang.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetix.laguminang.terbaru.CacheItem.CacheState;
import com.solmetix.laguminang.terbaru.Playlist.AdvanceReason;
import com.solmetix.laguminang.terbaru.Playlist.PlaylistMode;
import com.solmetix.laguminang.terbaru.Playlist.PlaylistSource;
import com.solmetix.laguminang.terbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as row-click and context-menu listener for
 * the PlaylistAdapter, so every user action on the screen funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio596567 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
	/**
	 * Set only by audioConnection.onServiceConnected and cleared in onDestroy; it stays set after
	 * onStop unbinds, so serviceBound, not this field, tells whether the binding is live. Every
	 * use checks it for null.
	 */
	private AudioService audioService = null;
	/**
	 * Set by cacheConnection once bound and cleared in onStop; when it is null, cache actions fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService = null;
	private AudioCacheSession cacheHelper = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	/**
	 * At most one sync runs at a time; see startCacheSync.
	 */
	private CacheSyncTask cacheSyncTask = null;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * True from cacheConnection.onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean cacheServiceBound = false;
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService for the playback service, so onStart does not bind a second
	 * time while the first connection is still pending; onStop unbinds when either this or
	 * serviceBound is set.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view is missing; several
	 * branches compare it with R.string.no_track to decide whether the title may be overwritten,
	 * and it is kept across recreation under StatusText.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * The fields down to trackInfoDescription hold the contents of TRACK_INFO_DIALOG.
	 * showTrackInfo fills them, onPrepareDialog shows them, and onSaveInstanceState and onCreate
	 * carry them over, so a recreated activity shows the same text at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while GETTING_TRACK_INFO_DIALOG is up. It is saved as
	 * GettingTrackInfo, and a non-null value after recreation makes onCreate ask for the playlist
	 * with a zero age. showTrackInfo and the progress dialog's cancel handler clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup (stream, asset or local); cancelled by the progress dialog's cancel
	 * handler and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's uri before a stream lookup starts; when they are equal, the info
	 * dialog is shown without metadata. Kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Swatch background colour from onToolbarSwatchReady, painted on the controls layout.
	 */
	private int toolbarColor;
	/**
	 * Tint for active controls, while secondaryColor tints the shuffle and repeat indicators when
	 * their mode is off; applyToolbarColors replaces both.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private Playlist playlist;
	private static boolean isFirstLaunch = true;
	/**
	 * Whether the track list comes from the playlist manager service (load, expand, save) instead
	 * of being built directly; decided in onCreate and kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready; onCreate clears
	 * it, and so does each place that acts on it.
	 */
	private boolean autoPlayFirstTrack;
	private boolean retainingConfig;
	/**
	 * Must exist in the layout: several methods call trackList.getAdapter() without a null check.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * The refresh action item; null before the menu is built or after the refresh entry has been
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made while the menu item did not exist yet;
	 * onCreateOptionsMenu turns it into a real showRefreshItem call.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh entry stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be up; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * App name resource id, resolved once in onCreate and used for the share text fallback.
	 */
	int appNameId = -1;
	private LocalBroadcastManager broadcastManager;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Pending sound request, kept across permission dialogs and the system settings screen: code 1
	 * is ringtone, 2 notification sound and 3 alarm sound, alongside the track's index. A value of
	 * -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Feature switches for the menu entries; each is checked both when a menu is built and when
	 * its item is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase of the current-time view; see blinkTimer.
	 */
	private boolean nowPlayingBlinkState = false;
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog mechanism.
	 * WRITE_SETTINGS_PERMISSION is the request code used for the system settings screen.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
	 * or onPrepareDialog run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start, taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * used once, by refreshPlaylistView or audioConnection, whichever first sees both a playlist
	 * and the service.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Builds the i18n "listening to" label for an AudioItem,
	 * including title, artist/album/year and, for remote items, the uri.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				boolean haveArtist = (item.artist != null && item.artist.length() > 0);
				boolean haveAlbum = (item.album != null && item.album.length() > 0);
				boolean haveYear = (item.year != null && item.year.length() > 0);

				// The bracket holds whichever of artist, album and year are non-empty,
				// comma-separated in that order. For title Song, artist A and year 1999 the label
				// body is "Song (A, 1999)"; with only album B it is "Song (B)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += item.artist;
						if (haveAlbum) {
							title += ", " + item.album;
						}
						if (haveYear) {
							title += ", " + item.year;
						}
					} else if (haveAlbum) {
						title += item.album;
						if (haveYear) {
							title += ", " + item.year;
						}
					} else if (haveYear) {
						title += item.year;
					}
					title += ")";
				}
				// Remote items get their uri appended after a space, e.g. "Song (A)", a space,
				// then the uri.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				label = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				label = item.uri;
			}
		}
		// An empty label, as for a null item, stays empty; any other passes through listening_to.
		return label.length() == 0 ? "" : getString(R.string.listening_to, label);
	}

	/**
	 * Checks the external storage permission, then calls startSetRingtone().
	 */
	private void requestRingtoneAction(int requestCode, int trackIndex) {
		// Stored first because, when permission must be asked, the answer arrives later in
		// onRequestPermissionsResult, which reads permissionTrackIndex. The requestCode (1, 2 or
		// 3) doubles as the permission request code.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When the system says an explanation is due, the request is made only after the user
			// confirms; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio596567.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			// Permission is already held: the code selects the RingtoneManager type and the work
			// starts at once, while codes other than 1 to 3 do nothing. Either way the pending
			// values are then cleared.
			int type;
			switch (requestCode) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					startSetRingtone(trackIndex, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtone(trackIndex, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					startSetRingtone(trackIndex, type);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Helper to request playlist loading from PlaylistManager with a given max age.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		// Asks the playlist manager service to load the saved file Audio596567_playlist.json,
		// passing the allowed age in milliseconds: onCreate passes 24 hours (86,400,000), or 0
		// while track info is pending. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED reply, and the latter triggers expandPlaylist.
		Intent pmIntent = new Intent("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.action.LOAD", null,
				this, Audio596567_PlaylistManager.class);
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596567_playlist.json");
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(pmIntent);
	}

	/**
	 * Shows the TrackInfo dialog with the item's title and description and formatted stream metadata.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		// Cleared before anything else, so a save of instance state from here on no longer records
		// a lookup in progress.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds it afresh.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcastInfo;
					// StreamStatus.empty() marks "no metadata" and is compared by reference. With no
					// metadata, only the item title and description are shown.
					if (info != null && info != StreamStatus.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: item title Station and song title Tune give "Station", two line
						// breaks, then "Tune"; an empty song title leaves just "Station".
						trackInfoTitle =
								info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle()
										: item.title;
						// Builds five lines joined with the platform line separator: online or
						// offline status (online 0 means offline), current and unique listeners,
						// peak listeners, max listeners and bitrate.
						shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Opens the dialog at its top; onPrepareDialog scrolls to this offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}

			});
		}
	}

	/**
	 * Broadcast receiver untuk update dari AudioService/Now Playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list, so the
			// screen only reflects playback of its own list.
			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.STATE");
				intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or names no state, so every
				// STATE_CHANGED broadcast must carry a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing already shows the pause button and resets the position to zero
					// before any POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopNowPlayingBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopNowPlayingBlink();
						// Stopping clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopNowPlayingBlink();
						break;
					// Paused shows the play button and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startNowPlayingBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn on every state change, so the now-playing marker follows the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Progress uses the same units as the seek bar's max, which updatePlaybackUi
					// sets from getDuration.
					int position = intent.getIntExtra("com.solmetix.laguminang.terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the no-track string. If the service is stopped and the
				// title is not already the no-track text, the title is cleared instead.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);
			} else if (!"com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solmetix.laguminang.terbaru.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver untuk cache service (AudioCacheService).
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast (downloading, downloaded, deleted, error) redraws the rows and
			// starts a cache sync, so the records match the new state.
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			startCacheSync();
		}
	}

	/**
	 * Brings the cache records of the tracks up to date, unless a run is still going.
	 */
	private void startCacheSync() {
		// A request made while a task is pending or running is dropped, not queued. A finished or
		// never-started task is replaced by a new one, whose activity field must be set before
		// execute.
		if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Broadcast receiver untuk SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver untuk Audio596567_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before playlist is replaced, so it compares the service against the old
				// list; it is also true when the service has no list at all.
				boolean playlistMatchesAudioService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap and forced onto the loaded list, so the stored
				// user choice wins over what the file carried.
				RepeatMode repeatMode = getEffectiveRepeatMode();
				PlaylistMode playlistMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio596567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// The new list goes to the service, carrying the service's current track over
					// when both describe the same list.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// A freshly loaded list is written back through savePlaylistFile.
					savePlaylistFile();

					// When the service was playing the old list, or had none, it is switched to
					// the new list with playlistIndex reset to 0.
					if (playlistMatchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updatePlaybackUi();
					// If the service is paused on this list, the time display goes back to
					// blinking.
					if (audioService != null && isCurrentPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startNowPlayingBlink();
					}
				}
			} else if ("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the list is rebuilt from resources, and the
				// PLAYLIST_EXPANDED branch below handles the result.
				expandPlaylist();
			} else if ("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as PLAYLIST_LOADED but without the explicit save, since
				// expandPlaylist already passed SAVE_AFTER_EXPANDING. The refresh progress is
				// stopped even when no list came back.
				boolean playlistMatchesAudioService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getEffectiveRepeatMode();
				PlaylistMode playlistMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio596567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					if (playlistMatchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				hideRefreshItem();
			} else if (!"com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track when it is the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// When the service holds no list, the new one is installed as it is.
			if (servicePlaylist != null) {
				Playlist.debugCheck();
				// When the service already holds this very object, no index work is needed. When
				// the service holds a list with different contents, it is left alone and the
				// method returns without installing anything.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's current index is kept only if it still points at the
					// service's current item; otherwise that item is looked up in the new list,
					// first by identity and then by uri. Example: the service list reports -1
					// while its current item, with uri u, sits at position 6 of the new list, so 6
					// becomes the current index.
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					if (newCurrentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex),
									audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							newCurrentIndex = newPlaylist.indexOf(audioServiceItem);
							if (newCurrentIndex == -1) {
								newCurrentIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					// An index that is not valid in the new list, including -1, leaves the new
					// list's own current index untouched.
					if (newPlaylist.isValidIndex(newCurrentIndex)) {
						newPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}
				// Playback state is copied, so the list reflects whether the service is playing,
				// paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * False without a bound cache service, or with a null or empty name; otherwise the file at the
	 * path the service gives for that name must exist.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable tinted with secondaryColor, and SHUFFLE keeps the
	 * current drawable tinted with primaryColor. Any other mode falls back to the off look.
	 */
	private void updateShuffleIcon(PlaylistMode playlistMode) {
		int color;
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(PlaylistMode playlistMode, String toast) {
		Playlist audioServicePlaylist;
		// The shown list takes the mode and is reshuffled on SHUFFLE.
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		// The service's list gets the same mode. On SHUFFLE it is shuffled only when there is no
		// local list or when hasSameOrder reports that its order differs from the local one.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(playlistMode);
		// The choice is committed synchronously to the player preferences, where
		// getEffectiveShuffleMode reads it first.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", playlistMode.name());
				preferencesEditor.commit();
			}
		}
		// A null or empty toast text, as passed from the options menu, shows nothing.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF shows the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
	 * primaryColor, and ALL_TRACKS the plain drawable ending in primaryColor. Unknown modes fall
	 * back to the off look.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		int color;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					color = primaryColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		// Applies the mode to the service and the shown list, redraws the indicator and stores the
		// mode's name under REPEAT_MODE, which getEffectiveRepeatMode reads first.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument; back or an
		// outside touch goes to cancelListener.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean preparing) {
		// Callers pass true for Preparing, Playing or isPlaying. The pause button shows only when
		// the flag is true and this list is the service's; otherwise the play button shows.
		// Visibility 8 is View.GONE and 0 is View.VISIBLE.
		boolean showPauseStopIcons = true;
		if (!preparing || !isCurrentPlaylistActive()) {
			showPauseStopIcons = false;
		}
		// Buttons are looked up lazily, since the controls come from a ViewStub inflated in
		// onCreate.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseStopIcons) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseStopIcons) {
				pauseButton.setVisibility(0);

			} else {
				pauseButton.setVisibility(8);
			}
		}
	}

	private boolean isDifferentFromLastBad(String s) {
		// A null uri counts as not different, so no stream lookup starts for it.
		return s != null && !s.equals(lastBadHtml);
	}

	private void startNowPlayingBlink() {
		// Blinking is driven by blinkTimer's runnable; stopNowPlayingBlink undoes it.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		// Puts the bar back to 0 and the time text to 0:00, looking the bar up again if onStop
		// dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Used on Android M and later when this app may not change system settings. The result comes
	 * back in onActivityResult under WRITE_SETTINGS_PERMISSION, which then retries
	 * requestRingtoneAction with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user can let this package
								// modify system settings; the answer arrives in onActivityResult
								// under WRITE_SETTINGS_PERMISSION.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.solmetix.laguminang.terbaru"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static String getEventName() {
		// Always yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private void applyToolbarColors(int newPrimaryColor) {
		int theme;
		// -1 means take the colour from the toolbar theme; when the theme attribute is missing,
		// primaryColor keeps its previous value.
		if (newPrimaryColor == -1) {
			theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				newPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, theme));
				primaryColor = newPrimaryColor;
			}
		} else {
			primaryColor = newPrimaryColor;
		}
		// secondaryColor starts equal to primaryColor and is derived from it through the toolbar
		// theme when that theme exists.
		secondaryColor = primaryColor;
		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, theme), primaryColor);
		}
		// Primary tints the transport buttons and the title and time texts; secondary tints both
		// mode indicators, which updateShuffleIcon and updateRepeatIcon later recolour for active
		// modes.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// Checks run in this order: mounted external storage, a playlist, a valid index with an
		// item, a track that is not live, and telephony for the ringtone type. The first check
		// that fails shows a long toast and stops.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						// The copy is left to SetRingtoneService, which receives the item, the
						// playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String currentTime) {
		// Looked up on first use. onStop does not drop this view or totalTimeView, unlike seekBar
		// and trackTitleView.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Repeat and shuffle modes live in this named private file, separate from getPreferences,
		// which holds the list position and player state.
		return getSharedPreferences("com.solmetix.laguminang.terbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getEffectiveRepeatMode() {
		// getSavedRepeatMode yields OFF when nothing is stored, so it is null only when
		// getPlayerPreferences returns null. Only then are the shown list, the service and finally
		// OFF tried in turn.
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private PlaylistMode getEffectiveShuffleMode() {
		// Same order as getEffectiveRepeatMode, with SEQUENTIAL as both the stored default and the
		// last fallback.
		PlaylistMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private PlaylistMode getSavedShuffleMode() {
		PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
			// name.
			shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Scrolls to the first fully visible row saved by saveListPosition, or to row 0.
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (listLayoutManager != null) {
			int firstVisiblePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, meaning no row is fully visible (as with an empty list), is stored as 0. The
			// list's playback state and current track are also recorded, under playerState and
			// currentTrack.
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor preferencesEditor = prefs.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistActive() {
		// The central gate for this screen: true only with a service reference whose list isSameAs
		// the shown one. Most UI updates and control actions check it.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M no separate permission is needed, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// "phone" is the telephony service name. A missing manager counts as having telephony, and
		// phone type 0 (PHONE_TYPE_NONE) counts as having none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshItem() {
		// With the menu item present, its action view is expanded. Before the menu exists,
		// refreshSpinning is set so onCreateOptionsMenu shows the progress later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
			return;
		}
		refreshSpinning = true;
	}

	private void hideRefreshItem() {
		// Collapses the action view if there is one and drops any deferred request.
		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void updatePlaybackUi() {
		// Found again on each call, because onStop drops the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or with another list playing, every control is reset to its idle
			// state and the rows are redrawn.
			if (audioService == null || !isCurrentPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopNowPlayingBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			// Only a prepared player has a duration and a position; the max uses the same units as
			// the POSITION_CHANGED progress.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only if no title has been set
				// yet or the title shows the no-track text, so an error message set earlier stays.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String str;
				// getPosition and getDuration may return -1, which shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					str = TimeFormatter.format(position);
				} else {
					position = 0;
					seekBar.setProgress(position);
					str = "0:00";
				}
				setCurrentTimeText(str);
				position = audioService.getDuration();
				if (position != -1) {
					str = TimeFormatter.format(position);
				} else {
					str = "0:00";
				}
				setTotalTimeText(str);
				// While the service plays, progressUpdater takes over once per second.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A user drag seeks the service only when this list is playing, but it always updates
			// the time text; programmatic changes are skipped through fromUser.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistActive()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The final button state follows isPlaying.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		// The list travels through the static setCurrentPlaylist rather than the intent, which
		// carries only the target file name.
		Intent pmIntent = new Intent("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.action.SAVE", null,
				this, Audio596567_PlaylistManager.class);
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596567_playlist.json");
		Audio596567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if the view is missing, so later comparisons and the saved
		// instance state see the intended title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void refreshPlaylistView() {
		boolean playlistMatch = true;
		// Does nothing until onCreate has found the list view.
		if (trackList == null) {
			return;
		}
		// The first call creates the adapter, with this activity as click and context listener;
		// later calls only swap its list.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596567));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A pending auto-play is served here only when both the list and the service exist. It
			// starts when the service is stopped, or paused on a different list, and the request
			// is consumed either way. Example: AutoPlayTrack 3 with the service paused on this
			// same list leaves the pause alone and drops the request.
			if (autoPlayTrackIndex >= 0) {
				if (!playlist.isSameAs(audioService.getPlaylist())) {
					playlistMatch = false;
				}
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayFirstTrack = false;
			} else if (autoPlayFirstTrack) {
				if (!playlist.isSameAs(audioService.getPlaylist())) {
					playlistMatch = false;
				}
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrackAt(0);
				}
				autoPlayFirstTrack = false;
			}
		}
	}

	private void expandPlaylist() {
		// Seeds the manager with a list from an expander that has this playlist's id, modes and
		// activity class but no resources, then sends the four resource arrays to fill it from.
		// The PLAYLIST_EXPANDED branch of PlaylistManagerReceiver installs the result.
		Intent pmIntent = new Intent("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio596567_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio596567/playlist_4";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.playlistMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio596567_PlaylistManager.setCurrentPlaylist(expander.build());
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio596567_track_files);
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio596567_track_titles);
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio596567_track_descriptions);
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio596567_track_types);
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.FILENAME", "Audio596567_playlist.json");
		pmIntent.putExtra("com.solmetix.laguminang.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		// The refresh progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshItem();
	}

	private void playTrackAt(final int aTrackIndex) {
		// The shown list's current index is set even when nothing can be played, so the row marker
		// moves.
		if (playlist != null) {
			playlist.setCurrentIndex(aTrackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(aTrackIndex);
		}
		// Needs an item at that index and a service reference. The service gets this list before
		// the play intent carrying the index is sent.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", aTrackIndex);
			startService(intent);
			// Dropped so that the next setTrackTitle looks the title view up again.
			trackTitleView = null;
			// audioService stays set after onStop, so the binding may be gone at this point; in
			// that case the play intent itself is used to bind again, and audioConnection
			// refreshes the UI once connected.
			if (serviceBound) {
				updatePlaybackUi();
			} else {
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void stopNowPlayingBlink() {
		// Leaves the time visible. Does nothing until the time view has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(0);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Menu items carry the track index as item id and the action as group id (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
		// Ringtone is offered only on devices with telephony, and a missing item still gets the
		// action entries under a generic title.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Cache and player entries come from the adapter helper; their groups 11 to 19 are
			// handled in onContextItemSelected.
			PlaylistAdapter.addCacheAndPlayerEntries(contextMenu, index, playlist, cacheService, audioService);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596567_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the static checker shared by all
		// instances.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, the stored request is retried only when the
		// permission is now granted and both pending values are set; requestRingtoneAction then
		// goes on to the storage permission.
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestRingtoneAction(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Play hands the shown list to the service and starts its current index (0 without
				// a list), with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop go straight to the service without checking whose list it plays.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With this list playing, prev and next move the service. Otherwise only the shown
				// list's current index moves and the rows redraw, without starting playback.
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button flips between SEQUENTIAL and SHUFFLE based on the effective,
				// stored mode rather than the list's own field.
				if (getEffectiveShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				RepeatMode repeatMode = getEffectiveRepeatMode();
				String aToast;
				switch (repeatMode) {
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						aToast = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, aToast);
						break;
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						aToast = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, aToast);
						break;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						aToast = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, aToast);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem tracks) {
		// The item id holds the track index and the group id the action, as set in
		// onCreateItemContextMenu; an id of -1 goes to the superclass.
		int trackIndex = tracks.getItemId();
		if (trackIndex != -1) {
			int groupId = tracks.getGroupId();
			// Track info only records the item and shows the progress dialog; onPrepareDialog
			// starts the actual lookup.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}
			switch (groupId) {
				// Each sound target needs, in order, permission to write system settings and then
				// storage permission; the codes 1 to 3 travel through both steps.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAction(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAction(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAction(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// The share text is the track label, or the listening_to text with
								// the app name when the label is empty.
								String msg = buildTrackLabel(item);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								// From here on trackIndex holds the toast's string id.
								trackIndex = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, trackIndex, Toast.LENGTH_LONG).show();
							}
						} else {
							trackIndex = R.string.error_no_playlist;

							Toast.makeText(this, trackIndex, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Download and play applies only to cacheable items that are not live.
				case 11: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
						PendingIntent reqPlayIntent;
						Intent playIntent;
						PendingIntent reqLoadIntent;
						int requestCode;
						Intent loadIntent;
						String title;
						// Two PendingIntents are made, each with a fresh request code from
						// IdGenerator so that they do not replace each other or earlier ones. One
						// reloads the saved playlist file; the other plays this track index from
						// this list and carries the first as an extra.
						requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						title = audioItem.title;
						playIntent = new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio596567_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.TITLE", title);
						}
						loadIntent = Audio596567_PlaylistManager.createLoadIntent(this,
								"Audio596567_playlist.json");
						reqLoadIntent = PendingIntent.getService(this,
								IdGenerator.nextId(),
								loadIntent,
								0);
						playIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT",
								reqLoadIntent);
						reqPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (reqPlayIntent != null) {
							// The play intent is handed to the download, either directly through
							// the bound cache service or inside a DOWNLOAD intent with AUTOPLAY
							// set.
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true, reqPlayIntent);
							} else {
								Intent dlIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT", reqPlayIntent);
								startService(dlIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Download only: same eligibility as group 11, with no play intent.
				case 12: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent dlIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service.
				case 13: {
					AudioItem audioItem = null;
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				// Both groups simply play the chosen track.
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) or stop (17) acts only when the row is the current track of the list
				// the service plays; otherwise nothing happens.
				case 16:
				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = groupId == 17 ?
								new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()) :
								new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Rewind: the current track of the playing list is sought to 0 and its stored
				// cache progress reset. For any other track only the stored progress is reset,
				// which needs the cache service. The rows redraw when anything changed.
				case 18: {
					boolean refreshList = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
							refreshList = true;
							audioService.playlistIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							}
						} else if (cacheService != null) {
							refreshList = true;
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, through the bound service or a DELETE intent.
				case 19: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent dlIntent = new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", audioItem.uri);
							startService(dlIntent);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(tracks);
			}
			// True for every handled group.
			return true;
		}
		return super.onContextItemSelected(tracks);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio596567_activity_title);
		// The controls layout is inflated into the stub; -1 (View.NO_ID) keeps the inflated
		// layout's own id, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub controlsstub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsstub != null) {
			controlsstub.setLayoutResource(R.layout.music_controls);
			controlsstub.setInflatedId(-1);
			View controlsView = controlsstub.inflate();
			if (controlsView == null) {
				controlsstub.setVisibility(8);
			}
		}
		// All control clicks land in onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean runningTrackInfo = false;
		// Restores the track info dialog state and the title; a saved GettingTrackInfo item means
		// a lookup was running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				runningTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a track to start once the list and the service are ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;
		// When the manager is not already loading, an expandable list is requested from the saved
		// file (24 hours max age, or 0 while track info is showing or pending) and arrives by
		// broadcast. Otherwise the list is built here from the resource arrays and shown at once.
		if (!Audio596567_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio596567_track_types,
					R.array.Audio596567_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = 86400000L;
				if (showingTrackInfo || runningTrackInfo) {
					maxAgeMillisecs = 0L;
				}
				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio596567/playlist_4";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio596567_track_files,
						R.array.Audio596567_track_titles,
						R.array.Audio596567_track_descriptions,
						R.array.Audio596567_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.playlistMode = getEffectiveShuffleMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is loading, its reply will install the list. A fresh start only
			// recomputes expandability, and a running expand shows the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio596567_track_types,
						R.array.Audio596567_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio596567_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Volume keys control the music stream while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme colours apply until a toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case GETTING_TRACK_INFO_DIALOG:
				// Cancelling the progress dialog stops a running lookup and forgets the item; with
				// no task, the dialog state is left alone.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progress;
			case TRACK_INFO_DIALOG:
				// The view is kept in trackInfoView because onPrepareDialog fills it on each show;
				// OK and cancel both end showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int i;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown in the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with its own icon, or
		// removed when disabled.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				i = shareItem != null ? 1 : 0;
				if (i != 0) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh stays only for expandable lists, and a progress request made before the menu
		// existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			i = refreshSpinning ? 1 : 0;
			if (i != 0) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Stops a running lookup and drops the service reference; onStop has already unbound.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemProcessed = false;
		String shuffleModeToast = null;
		String repeatModeToast = null;
		switch (item.getItemId()) {
			// Repeat entries need a list and shuffle entries do not; no toast is passed from the
			// menu.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					itemProcessed = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, repeatModeToast);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					itemProcessed = true;
					setRepeatMode(RepeatMode.OFF, repeatModeToast);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					itemProcessed = true;
					setRepeatMode(RepeatMode.ONE_TRACK, repeatModeToast);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, shuffleModeToast);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, shuffleModeToast);
				break;
			case R.id.share:
				String title = "";
				// With a prepared player, the share text is the service's now-playing text plus
				// the uri of a remote item. Otherwise it is the label of the shown list's current
				// track, and empty text falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem runningItem = audioService.getCurrentItem();
					if (runningItem != null && runningItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + runningItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildTrackLabel(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				itemProcessed = true;
				startActivity(intent);
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first; refreshPlaylistView restores it after
				// the expansion replaces the list.
				itemProcessed = true;
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				itemProcessed = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Puts the current track at the top of the list.
					listLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				itemProcessed = true;
				break;
			default:
				break;
		}
		if (itemProcessed || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are saved each time the screen goes to the
		// background.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		AudioItem item;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Runs on each show. Every optional section (artist, album, year, stream info,
				// description) is shown only when its text is non-empty and hidden with View.GONE
				// otherwise, and an empty title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(0);
						}
						if (artistLine != null) {
							artistLine.setVisibility(0);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(0);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(8);
						}
						if (artistLine != null) {
							artistLine.setVisibility(8);
						}
						if (artistText != null) {
							artistText.setVisibility(8);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(0);
						}
						if (albumLine != null) {
							albumLine.setVisibility(0);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(0);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(8);
						}
						if (albumLine != null) {
							albumLine.setVisibility(8);
						}
						if (albumText != null) {
							albumText.setVisibility(8);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(0);
						}
						if (yearLine != null) {
							yearLine.setVisibility(0);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(0);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(8);
						}
						if (yearLine != null) {
							yearLine.setVisibility(8);
						}
						if (yearText != null) {
							yearText.setVisibility(8);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(8);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(8);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(8);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(0);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(0);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(0);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(8);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(8);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(8);
							return;
						}
						return;
					}
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
							return;
						}
						return;
					}
					return;
				}
				return;
			case GETTING_TRACK_INFO_DIALOG:
				// A null item closes the dialog, with the removal posted rather than done inside
				// this callback.
				item = pendingTrackInfoItem;
				if (item == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
						return;
					}
					return;
				} else if (item.trackType.isLive()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackInfoItem = item;
						Callbacks.TrackLookupListener listener = new Audio596567_TrackLookupHandler(this, item);
						StreamInfoTask downloader = new StreamInfoTask(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamStatus.empty());
					return;
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new Audio596567_TrackInfoHandler(this, item);
					// Asset items are opened through AssetManager under the playlist folder;
					// folder audio and uri a.mp3 give audio/a.mp3. If opening fails, the dialog
					// shows without metadata.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetTask;
						try {
							String mediaPath = item.uri;
							if (playlist != null && playlist.folder != null &&
									!"".equals(playlist.folder)) {
								mediaPath = playlist.folder + "/" + mediaPath;
							}
							String path = mediaPath;
							assetTask.execute(new AssetFileDescriptor[]{
									getAssets().openFd(path)
							});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamStatus.empty());
									}
								});
								return;
							}
							return;
						}
					}
					// Other items are looked up from their uri; each handler receives this
					// activity and the item.
					LocalInfoTask localTask = new LocalInfoTask(listener);
					this.trackInfoTask = localTask;
					localTask.execute(new String[]{item.uri});
					return;
				}
			default:
				return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		RepeatMode repeatMode;
		// Checks the shuffle and repeat sub-menu entries that match the effective modes, so the
		// menu mirrors the toolbar indicators.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeMenuItem = shuffleMenu.findItem(getEffectiveShuffleMode() ==
						PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				repeatMode = getEffectiveRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeMenuItem = repeatMenu.findItem(modeItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 map to ringtone, notification and alarm, and the work starts only when the
		// first result is granted, using the stored track index. The pending values are cleared
		// for every code, including ones passed to the superclass.
		boolean granted = false;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
				}
				if (granted) {
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
				}
				if (granted) {
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
				}
				if (granted) {
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list refreshes it from the manager: an EXPANDED status
		// expands again, and a SAVED status reloads the file with a 24-hour age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio596567_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match what onCreate reads; the dialog's scroll offset is captured only while the
		// info dialog is up.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound with a START action and player type 0; bindingInProgress
		// guards against a second bind before the connection arrives.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent bindIntent = new Intent("com.solmetix.laguminang.terbaru.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound turns true only once connected, so this check looks at completed
		// connections.
		if (!cacheServiceBound) {
			bindService(new Intent("com.solmetix.laguminang.terbaru.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered with the local broadcast manager, each only if not already
		// held; onStop unregisters and nulls them, so each is registered at most once per start.
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.solmetix.laguminang.terbaru.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.solmetix.laguminang.terbaru.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.solmetix.laguminang.terbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.solmetix.laguminang.terbaru.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter inFilter = new IntentFilter("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			inFilter.addAction("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			inFilter.addAction("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			inFilter.addAction("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			inFilter.addAction("com.solmetix.laguminang.terbaru.Audio596567.PlaylistManager.broadcast.ERROR");
			inFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, inFilter);
			}
		}

		// Until audioConnection fires, this shows the idle state.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable lists are saved unless a save is already running.
		if (playlistExpandable && !Audio596567_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A pending bind counts as bound: bindService has already been called, so it must be
		// unbound too.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Lazily looked-up views are dropped, and the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch colour. The text colour goes to applyToolbarColors, where -1 means
		// theme colours.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache records of the shown list with the cache settings, the files on disk
	 * and the service's playback state, off the main thread. The activity field must be set before
	 * execute, and the result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio596567 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null) {
				CacheState cacheState;
				boolean keepCache = CacheSettings.isEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, a placeholder stands in as the current
					// item.
					boolean currentTrackListed = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem =
							currentTrackListed ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Kept items lose the keep flag when caching is off or the file is
								// gone. Downloaded items that are not kept gain the flag when
								// caching is on and the file exists, and fall back to NONE
								// otherwise.
								if (cacheItem.keep) {
									if (!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									modified = true;
								}
								cacheState = cacheItem.state;
								// Queued items are downloaded when auto-download is on. Playing or
								// streaming marks left on items other than the service's current
								// one become STOPPED.
								if (downloadQueued && cacheState == CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if (cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING) {
									if (!currentTrackListed || !isCurrentItem) {
										activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// according to what the service reports; in any other state it is left
							// as it is and does not count as a change.
							if (currentTrackListed && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
								} else {
									continue;
								}
								modified = true;
							}
						}
					}
				} else {
					// Without a service, only the keep and downloaded reconciliation runs.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (!cacheItem.keep) {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										if (keepCache &&
												activity.isCachedFileAvailable(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheState.NONE);
										}
										modified = true;
									}
								} else if (!(keepCache &&
										activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only if something changed and the task was not cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; the rest of this callback
			// tolerates a null result.
			ServiceBinder audioServiceBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioServiceBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistActive() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startNowPlayingBlink();
			}
			// An empty service takes this list. A service holding the same list keeps its
			// instance, which this screen and the adapter then adopt so both share one object. A
			// different, non-empty list is left playing.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// A pending auto-play runs now that the service is ready; unlike in
				// refreshPlaylistView, it starts regardless of the service's state.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file and merges this screen's own cache file into it before
			// the first sync.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio596567_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	private BlinkController blinkTimer = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						int visibility;
						// Alternates between View.VISIBLE (0) and View.INVISIBLE (4), so the time
						// keeps its space while hidden; starting from false, the first tick hides
						// it.
						if (nowPlayingBlinkState) {
							visibility = 0;
						} else {
							visibility = 4;
						}
						currentTimeView.setVisibility(visibility);
						nowPlayingBlinkState = !nowPlayingBlinkState;
					}
				}
			});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service plays. It stops once playback
			// pauses or stops, or once onStop drops the seek bar. A -1 position is passed to the
			// bar as it is and shown as 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
