package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app's first screen, as a user works it: it lists and plays its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596549Test {
    private StandInServer server;
    private ScreenDriver screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        screen = new ScreenDriver().launch(Audio596549.class);
        player = screen.host.get(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() {
        assertEquals("Lagu Minang Pilihan", screen.activity.getTitle().toString());
        assertEquals("expanded by its playlist manager", 6, screen.adapter().getItemCount());
        assertEquals("Ayam Den Lapeh | Lagu daerah Minangkabau", screen.row(0));
        assertEquals("Ratu Sikumbang - Takicuah di Nan Tarang | Daftar lagu dari server", screen.row(5));
        assertEquals("Tidak ada lagu", screen.text(R.id.track_title));

        screen.tap(1);
        assertTrue(player.isPlaying());
        assertEquals("Kampuang nan Jauh di Mato", screen.text(R.id.track_title));
        assertEquals("3:00", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertEquals("Kampuang nan Jauh di Mato | Lagu daerah Minangkabau [Diputar] <", screen.row(1));
        screen.pass(4000);
        assertEquals("0:04", screen.text(R.id.time_current));
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStop() {
        screen.tap(0);
        screen.pass(3000);
        screen.press(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(screen.shown(R.id.play));
        screen.press(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue("resumed where it was", player.getPosition() >= 3000);

        screen.press(R.id.next);
        assertEquals("Kampuang nan Jauh di Mato", screen.text(R.id.track_title));
        screen.press(R.id.prev);
        assertEquals("Ayam Den Lapeh", screen.text(R.id.track_title));

        screen.seek(90000);
        assertEquals(90000, player.getPosition(), 200);
        assertEquals("1:30", screen.text(R.id.time_current));

        screen.menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeTheOrderAndOutlastARestart() {
        screen.tap(0);
        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_on);
        Playlist playing = player.getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        boolean reordered = false;
        for (int i = 0; i < 6 && !reordered; i++) {
            int before = playing.getCurrentIndex();
            screen.press(R.id.next);
            reordered = playing.getCurrentIndex() != (before + 1) % 6;
        }
        assertTrue("next follows the shuffled order", reordered);

        screen.restart();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        screen.activity.invalidateOptionsMenu();
        screen.settle();
        assertTrue(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        screen.tap(5);
        LinearLayoutManager layout = (LinearLayoutManager) screen.list().getLayoutManager();
        layout.scrollToPosition(0);
        screen.settle();
        assertTrue("out of sight", layout.findLastCompletelyVisibleItemPosition() < 5);

        screen.menu(R.id.goto_current_track);
        assertEquals(5, layout.findLastCompletelyVisibleItemPosition());
    }
}
