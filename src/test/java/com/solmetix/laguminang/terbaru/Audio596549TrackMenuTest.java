package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.StandInServer;

/**
 * The first screen's row menu, share and refresh: track info, sounds, share and the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596549TrackMenuTest {
    private static final String REMOTE = "http://127.0.0.1:8750/audio/minang_1.wav";
    private StandInServer server;
    private LoopbackServer otherServer;
    private ScreenDriver screen;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        screen = new ScreenDriver().launch(Audio596549.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (otherServer != null) {
            otherServer.close();
        }
    }

    /** Puts another server in the stand-in's place. */
    private LoopbackServer replaceServer() throws Exception {
        server.stop();
        server = null;
        otherServer = new LoopbackServer(8750);
        return otherServer;
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheTagsAndTellsOfAFailure() throws Exception {
        screen.pick(3, 6);
        assertTrue(screen.trackInfo(), screen.trackInfo().startsWith("Radio Minang  "));
        assertTrue(screen.trackInfo(), screen.trackInfo().contains("Pendengar: 0 (0 unik)"));
        assertTrue(screen.trackInfo(), screen.trackInfo().contains("Bitrate: 64 kbps"));
        screen.answer(-1);

        HostMedia.tag(HostMedia.asset(screen.activity, "audio/silence_596549_1.wav"), "", "Elly Kasim", "Minang", "1973");
        screen.pick(0, 6);
        assertEquals("Ayam Den Lapeh | Elly Kasim | Minang | 1973 | Lagu daerah Minangkabau", screen.trackInfo());
        screen.answer(-1);
        HostMedia.tag(DataSource.toDataSource(REMOTE), "Bareh Solok", "Zalmon", "Minang Lamo", "1980");
        screen.pick(2, 6);
        assertEquals("Bareh Solok | Zalmon | Minang Lamo | 1980 | Lagu daerah Minangkabau", screen.trackInfo());
        screen.answer(-1);

        replaceServer().serve("/other", "text/plain", "");
        screen.pick(3, 6);
        assertEquals("Info lagu tidak dapat diambil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingToWriteSettings() {
        screen.pick(0, 1);
        screen.answer(-1);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(screen.activity).getNextStartedActivity().getAction());
        screen.grant();
        assertEquals(" ringtone=Ayam Den Lapeh", screen.sound(1, "ringtone"));
        screen.pick(1, 2);
        screen.grant();
        assertEquals(" notification=Kampuang nan Jauh di Mato", screen.sound(2, "notification"));
        screen.pick(2, 3);
        screen.grant();
        assertEquals(" alarm=Bareh Solok", screen.sound(4, "alarm"));

        screen.pick(3, 3);
        assertEquals("Siaran langsung tidak dapat dijadikan suara alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATracksText() {
        screen.pick(2, 4);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Sedang mendengarkan Bareh Solok " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAfterDownloadAndDeletesThroughTheCache() {
        AudioCacheService cache = screen.host.get(AudioCacheService.class);
        AudioService player = screen.host.get(AudioService.class);
        assertTrue(screen.pick(2, 12));
        assertTrue(cache.isCached(REMOTE));
        assertTrue(screen.row(2), screen.row(2).endsWith("[Tersimpan]"));
        File file = new File(cache.getItemPath(REMOTE));
        assertTrue(file.exists());

        assertTrue(screen.pick(4, 11));
        assertTrue(player.isPlaying());
        assertFalse("the downloaded copy plays", player.isStreaming());
        assertEquals(4, player.getPlaylist().getCurrentIndex());

        assertFalse("no second download of a cached track", screen.pick(2, 12));
        assertTrue(screen.pick(2, 19));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
        assertFalse(screen.row(2).contains("["));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        LoopbackServer slow = replaceServer();
        slow.serveSlowly("/audio/minang_1.wav");
        screen.pick(2, 12);
        assertTrue(slow.slowRequestArrived.await(5, java.util.concurrent.TimeUnit.SECONDS));
        screen.settle();
        assertTrue(screen.row(2), screen.row(2).endsWith("[Mengunduh]"));

        assertTrue(screen.pick(2, 13));
        assertTrue(screen.row(2), screen.row(2).endsWith("[Unduhan batal]"));
        assertFalse(screen.host.get(AudioCacheService.class).isCached(REMOTE));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        replaceServer().serve("/playlists/minang.m3u", "audio/x-mpegurl",
                "#EXTINF:100,Lagu Baru A\n/audio/a.wav\n#EXTINF:100,Lagu Baru B\n/audio/b.wav\n#EXTINF:100,Lagu Baru C\n/audio/c.wav\n");
        screen.menu(R.id.refresh);
        assertEquals(7, screen.adapter().getItemCount());
        assertEquals("Lagu Baru C | Daftar lagu dari server", screen.row(6));
    }
}
