/*
 * Tests AudioService by calling onStartCommand directly on a service built with Robolectric, then
 * idling the main looper so posted work and local broadcasts finish before checking. Every
 * broadcast the service sends is recorded as its short action name plus one detail extra, and the
 * tests compare those sequences. The cases cover play, pause, resume, skip, seek and stop, how the
 * repeat mode governs what a track's end does, waiting for another playlist to load before
 * playing, and a source that cannot be read.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.solmetix.laguminang.terbaru.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries look like "STATE_CHANGED Playing" or "POSITION_CHANGED 400", or a bare action when
     * the broadcast carries none of the four extras checked.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // A device decodes any track: every source lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                // The detail is the first extra present, checked in this order: state, now-playing
                // text, error message, then seek position.
                String detail = intent.getStringExtra(P + "extra.STATE");
                if (detail == null) {
                    detail = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                if (detail == null) {
                    detail = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                if (detail == null && intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    detail = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
                events.add(detail == null ? action : action + " " + detail);
            }
        }, filter);
        // The service is only created, never started, so each test drives it through
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Sends one action with a track index and player type 0, then idles the main looper, because
     * LocalBroadcastManager delivers through a handler on that looper.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        Playlist playlist = PlaylistTest.playlistOf("p", 3);
        service.setPlaylist(playlist);

        // The expected order is track change, then now-playing text, then Preparing, then Playing.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 0", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        // playlistOf tracks are http URLs, so they stream.
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(0)));

        events.clear();
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        // A resume after a pause must not go through Preparing again.
        assertEquals("resumed, not prepared again", List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events);

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        events.clear();
        // Seeking sends its broadcast through the main looper too, so it must be idled before
        // checking events.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("POSITION_CHANGED 400"), events);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Stop resets both values that were reported during play: prepared becomes false and the
        // duration goes back to -1.
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void completionAdvancesUnderTheRepeatMode() {
        // Track 1 of this resource playlist is an asset and track 2 streams, so one completion
        // checks both kinds of source.
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio596549_track_files,
                R.array.Audio596549_track_titles, R.array.Audio596549_track_descriptions, R.array.Audio596549_track_types).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue("an asset plays from the app", service.isPlaying());
        assertFalse(service.isStreaming());
        // Idling 1100 ms runs past the one-second track, so its completion fires and advances to
        // index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        playlist = PlaylistTest.playlistOf("p", 2);
        service.setPlaylist(playlist);
        // Index 1 is the last of two tracks, so with repeat off its completion stops the service.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("the end with repeat off", service.isStopped());

        // setRepeatMode writes through to the current playlist; ALL_TRACKS makes the end of the
        // last track wrap to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        service.setPlaylist(PlaylistTest.playlistOf("mine", 2));
        Intent load = new Intent(P + "Other.PlaylistManager.action.LOAD").setClassName(app, P + "Other_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "other");
        play.putExtra(P + "extra.TITLE", "Waiting song");
        // The PendingIntent targets a service, so sending it appears as the next started service,
        // which the test checks below.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);

        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // While the other playlist loads, the TITLE extra is shown as the now-playing text and
        // playback stays stopped.
        assertEquals("Waiting song", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // A loaded playlist whose id does not match the one waited for is ignored, and "mine"
        // stays current.
        AudioService.onPlaylistLoaded(PlaylistTest.playlistOf("unrelated", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mine", service.getPlaylist().id);

        Playlist other = PlaylistTest.playlistOf("other", 3);
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        // The playlist that matches is taken over and played from the index the original PLAY
        // asked for.
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableTrackReportsAnError() {
        // A null media info and an IOException for track 0's URL make that track fail to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("http://127.0.0.1/track0.mp3"),
                new java.io.IOException("unreadable"));
        service.setPlaylist(PlaylistTest.playlistOf("p", 1));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The last event itself is the failure message, so a mismatch prints what was broadcast
        // instead.
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("ERROR"));
    }
}
