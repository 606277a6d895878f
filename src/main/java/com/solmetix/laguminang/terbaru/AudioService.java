/*
 * Owns one MediaPlayer and drives it from a Playlist that a screen shares with it. Commands arrive
 * as onStartCommand actions. PLAY either resumes a prepared paused track or starts one through
 * startTrack. When PLAY names another playlist id, it fires the load PendingIntent and records a
 * pending autoplay. onPlaylistLoaded later carries out that autoplay on the main thread, through
 * the static instance. startTrack always releases the old player, opens an asset, a cached file or
 * the remote uri, and prepares it asynchronously. onPrepared, onCompletion and onError then move
 * the state on. Every state, text, track and error change is sent as a local broadcast and is
 * copied into playlist.playbackState.
 */
package com.solmetix.laguminang.terbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The shared player. Screens bind to it (START) and send it commands with startService, so it
 * keeps playing after they unbind. It plays the playlist a screen hands it with setPlaylist (the
 * same instance, so the screen sees the live cursor and state) and reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.solmetix.laguminang.terbaru.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The screens keep their repeat and shuffle modes here. */
    private static final String PREFERENCES = PREFIX + "AudioActivity";
    /** The cache file the screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Lets playlist managers on worker threads hand results to the service on the main thread,
     * where onStartCommand and startTrack also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate. onDestroy clears it only while it still points to the service being
     * destroyed.
     */
    private static volatile AudioService instance;

    /**
     * A pending autoplay: the track to play once the playlist named by the PLAY intent is loaded.
     * A screen that hands over a playlist or sends a command resets it.
     */
    public int playlistIndex;
    /**
     * autoPlay and pendingPlaylistId together make up the pending request. onPlaylistLoaded acts
     * only when both match.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. Every player call that needs a
     * prepared player checks it first.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // An unknown stored name makes valueOf throw, which fails onCreate.
        repeatMode = Playlist.RepeatMode.valueOf(getPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so the MediaPlayer does not outlive
        // the service.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches no branch and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, NEXT does nothing and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The result of previous is ignored, so whatever index it leaves is restarted from
                // the beginning, even when that index is unchanged.
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays TRACK_INDEX of the current playlist (-1: its current track, or the first). A paused
     * current track resumes. When PLAYLIST_ID names a playlist the service does not hold, the
     * PLAYLIST_LOAD_INTENT is sent and the track plays once that playlist arrives.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request for a playlist the service does not hold never plays directly. Without a load
        // intent the request is dropped and nothing is broadcast.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    // The pending fields are set only after send succeeds. A canceled
                    // PendingIntent leaves any earlier pending request in place.
                    pendingPlaylistId = playlistId;
                    playlistIndex = index;
                    autoPlay = true;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        setNowPlayingText(title);
                    }
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            }
            return;
        }
        // An empty or missing playlist leaves the state and the player untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
            // A playlist with no current track is advanced once to choose one. The result of
            // advance is ignored and the index it leaves is used.
            if (index == -1) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        // Resuming needs all four conditions: paused, prepared, the same index, and the same uri
        // and title. Anything else, including a stopped track at the same index, starts again from
        // the beginning.
        if (state == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first means two MediaPlayers never exist at once, and it resets prepared and
        // streaming before the new track.
        releasePlayer();
        // On an invalid index currentItem keeps the previous track, and only Stopped is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The current index is set before TRACK_CHANGED goes out, so a receiver that reads the
        // playlist sees the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // An untitled track shows its uri.
        setNowPlayingText(currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                // folder opens the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The descriptor can be closed as soon as setDataSource returns. The finally block
                // closes it even when setDataSource throws.
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else {
                // A remote track that the audio cache holds plays from its downloaded file.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                // The cache is looked up by the track uri in the shared cache file's map. A
                // recorded path is used only if that file still exists; otherwise the uri is
                // streamed.
                String cached = cache != null && cache.isCached(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
                boolean offline = cached.length() > 0 && new java.io.File(cached).exists();
                player.setDataSource(offline ? cached : currentItem.uri);
                // A local FILE track, or a remote track played from the cache, is not streaming.
                streaming = currentItem.isRemote() && !offline;
            }
            // Preparing is broadcast before prepareAsync, so receivers see it before onPrepared
            // broadcasts Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(currentItem.title + ": " + e.getMessage());
        }
    }

    private void pause() {
        // A track that is still Preparing cannot be paused, and the request is ignored.
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before Playing is broadcast, so receivers that query position or
        // duration get real values.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on to the next track under the repeat and shuffle modes, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The COMPLETED reason lets the playlist apply its repeat mode. When advance returns
        // false, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before the release. currentItem is kept after the error.
        String title = currentItem == null ? "" : currentItem.title;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(title + ": error " + what + "/" + extra);
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    public void seekTo(int millis) {
        // A seek before prepare is ignored without any broadcast. The position is in milliseconds.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    /** Keeps the given instance; null leaves the service without a playlist. */
    public void setPlaylist(Playlist playlist) {
        // Only the reference is stored. Playback, state and the stored repeat mode are left as
        // they are.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Turning autoplay off also forgets the pending playlist id. Turning it on keeps whatever
        // id is already pending.
        if (!autoPlay) {
            pendingPlaylistId = null;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Copied into the current playlist so that its advance follows the new mode. It is not
            // written to the preferences here.
            playlist.repeatMode = mode;
        }
    }

    /** The repeat mode last set, or the one the screens saved. */
    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The shuffle mode of the playlist, or the one the screens saved. */
    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode
                : Playlist.PlaylistMode.valueOf(getPreferences().getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track plays from its remote uri. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Position in milliseconds, or -1 when unknown. */
    public int getPosition() {
        // Returns -1 while nothing is prepared, so callers never touch a released or unprepared
        // player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * A playlist manager loaded a playlist (called on its worker thread): a pending autoplay for
     * it plays now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The runnable reads instance when it runs, not when it is posted, so a service destroyed
        // in the meantime is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with a null id never matches a pending request.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    // Autoplay is cleared before the track starts, so a second load of the same
                    // playlist does not restart playback.
                    service.setAutoPlay(false);
                    service.setPlaylist(loaded);
                    service.startTrack(service.playlistIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist anew (called on its worker thread with the expanded
     * playlist): a pending autoplay for it plays now, from the expanded rows.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copying the state into the shared playlist lets screens holding the same instance
            // read it without waiting for a broadcast.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and goes through LocalBroadcastManager, so it
        // stays within the app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private SharedPreferences getPreferences() {
        // The same private preferences file holds the repeat mode read in onCreate and the
        // playlist mode read in getPlaylistMode.
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }
}
