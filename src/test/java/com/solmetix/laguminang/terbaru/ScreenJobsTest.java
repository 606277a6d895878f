/*
 * An abstract test base drives one activity, named by screenClass(), through a ScreenDriver, and
 * checks what the user would see against the AudioService, the AudioCacheService and the
 * activity's menus. setUp starts a StandInServer before launching the screen, because the screen's
 * playlist includes rows from the server. It then reads the screen's track file and title arrays
 * from resources, by names built from the activity's simple name. Tests that need other server
 * answers call replaceServer, which stops the first server and opens a LoopbackServer on port
 * 8750. tearDown closes whichever of the two servers is still open.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.StandInServer;

/**
 * The jobs of a screen, as a user does them on it with the stand-in server beside the app: its
 * playlist is listed and played, the player's controls and modes work, and its row menu, share and
 * refresh do what they say. Each screen's test runs them through that screen's own code.
 */
public abstract class ScreenJobsTest {
    /**
     * Set to null by replaceServer once stopped, so tearDown must check it before stopping.
     */
    private StandInServer server;
    /**
     * Only replaceServer sets this; it stays null in tests that keep the first server.
     */
    private LoopbackServer otherServer;
    ScreenDriver screen;
    AudioService player;
    /**
     * files and titles are parallel arrays indexed like the rows; the tests use files[4] as the
     * playlist whose expansion fills the rows after the first four.
     */
    String[] files;
    String[] titles;

    /**
     * Each concrete subclass names its activity; the simple name also prefixes the resource names
     * read by array and by the title check.
     */
    abstract Class<? extends Activity> screenClass();

    /**
     * Looks up a string array by name at runtime; for an activity class Foo and kind "files" it
     * reads the array Foo_track_files, and a missing name gives identifier 0, for which
     * getStringArray throws.
     */
    private String[] array(String kind) {
        String name = screenClass().getSimpleName() + "_track_" + kind;
        return screen.host.app.getResources().getStringArray(
                screen.host.app.getResources().getIdentifier(name, "array", screen.host.app.getPackageName()));
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // screen must be set before array runs, because array reads resources through screen.host.
        screen = new ScreenDriver().launch(screenClass());
        player = screen.host.get(AudioService.class);
        files = array("files");
        titles = array("titles");
    }

    @After
    public void tearDown() {
        // server is null here whenever replaceServer has already stopped it.
        if (server != null) {
            server.stop();
        }
        if (otherServer != null) {
            otherServer.close();
        }
    }

    /** Puts another server in the stand-in's place. */
    LoopbackServer replaceServer() throws Exception {
        // The old server is stopped and its field cleared before the new one opens, so tearDown
        // does not stop it a second time.
        server.stop();
        server = null;
        otherServer = new LoopbackServer(8750);
        return otherServer;
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() {
        assertEquals(screen.host.app.getString(screen.host.app.getResources().getIdentifier(
                screenClass().getSimpleName() + "_activity_title", "string", screen.host.app.getPackageName())),
                screen.activity.getTitle().toString());
        assertEquals("four tracks, and two from the expanded playlist", 6, screen.adapter().getItemCount());
        assertTrue(screen.row(0), screen.row(0).startsWith(titles[0] + " | "));
        assertEquals(titles[3] + " | Siaran langsung", screen.row(3));

        // Tapping row 1 starts playback; the total-time label must read 3:00 for that track.
        screen.tap(1);
        assertTrue(player.isPlaying());
        assertEquals(titles[1], screen.text(R.id.track_title));
        assertEquals("3:00", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertTrue(screen.row(1), screen.row(1).endsWith(" [Diputar] <"));
        // pass advances time by 4000 ms, which the current-time label must show as 0:04.
        screen.pass(4000);
        assertEquals("0:04", screen.text(R.id.time_current));
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStop() {
        screen.tap(0);
        // Three seconds are played before the pause, so the resumed position must be at least 3000
        // ms.
        screen.pass(3000);
        screen.press(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(screen.shown(R.id.play));
        screen.press(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue("resumed where it was", player.getPosition() >= 3000);

        screen.press(R.id.next);
        assertEquals(titles[1], screen.text(R.id.track_title));
        screen.press(R.id.prev);
        assertEquals(titles[0], screen.text(R.id.track_title));

        // Seeks to 90000 ms; the player's position may differ by up to 200 ms, while the label
        // must still read 1:30.
        screen.seek(90000);
        assertEquals(90000, player.getPosition(), 200);
        assertEquals("1:30", screen.text(R.id.time_current));

        // Stop is reached through the options menu rather than a button, and it must reset the
        // current-time label to 0:00.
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
        // Shuffle can land on the next index by chance, so up to six presses are tried; in plain
        // order with six rows each press would go to (before + 1) % 6, for example from 5 to 0.
        boolean reordered = false;
        for (int i = 0; i < 6 && !reordered; i++) {
            int before = playing.getCurrentIndex();
            screen.press(R.id.next);
            reordered = playing.getCurrentIndex() != (before + 1) % 6;
        }
        assertTrue("next follows the shuffled order", reordered);

        // restart recreates the activity; the modes are then read again both from the player's
        // playlist and from the rebuilt options menu.
        screen.restart();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // The menu is invalidated and the looper settled so that the checked states are computed
        // from the restored modes.
        screen.activity.invalidateOptionsMenu();
        screen.settle();
        assertTrue(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        // Row 5 is the last row; scrolling back to the top must hide it, or the menu action below
        // would prove nothing.
        screen.tap(5);
        LinearLayoutManager layout = (LinearLayoutManager) screen.list().getLayoutManager();
        layout.scrollToPosition(0);
        screen.settle();
        assertTrue("out of sight", layout.findLastCompletelyVisibleItemPosition() < 5);

        screen.menu(R.id.goto_current_track);
        assertEquals(5, layout.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheTagsAndTellsOfAFailure() throws Exception {
        // pick(row, group) selects the row's context-menu item of that group; group 6 opens the
        // track info, as the loop in the rotation test shows.
        screen.pick(3, 6);
        // Row 3's info starts with its title and two spaces, followed by numbers read from the
        // server's status page.
        assertTrue(screen.trackInfo(), screen.trackInfo().startsWith(titles[3] + "  "));
        assertTrue(screen.trackInfo(), screen.trackInfo().contains("Pendengar: 0 (0 unik)"));
        assertTrue(screen.trackInfo(), screen.trackInfo().contains("Bitrate: 64 kbps"));
        // answer(-1) presses the dialog button -1, which is DialogInterface.BUTTON_POSITIVE,
        // before the next dialog is opened.
        screen.answer(-1);

        // The asset is tagged with an empty title, and the expected line still starts with the
        // list's title, so an empty tag title must not replace it.
        HostMedia.tag(HostMedia.asset(screen.activity, files[0]), "", "Elly Kasim", "Minang", "1973");
        screen.pick(0, 6);
        assertEquals(titles[0] + " | Elly Kasim | Minang | 1973 | Lagu daerah Minangkabau", screen.trackInfo());
        screen.answer(-1);
        // Track 2 is tagged through a data source built from its URL rather than from an asset.
        HostMedia.tag(DataSource.toDataSource(files[2]), titles[2], "Zalmon", "Minang Lamo", "1980");
        screen.pick(2, 6);
        assertEquals(titles[2] + " | Zalmon | Minang Lamo | 1980 | Lagu daerah Minangkabau", screen.trackInfo());
        screen.answer(-1);

        // The replacement server serves no status page, so the lookup for row 3 fails and must
        // show the toast.
        replaceServer().serve("/other", "text/plain", "");
        screen.pick(3, 6);
        assertEquals("Info lagu tidak dapat diambil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationIsShownAfterIt() throws Exception {
        HostMedia.tag(HostMedia.asset(screen.activity, files[0]), "", "Elly Kasim", "Minang", "1973");
        // The group-6 item is selected directly and the activity rotates with no settle in
        // between, so the info must still reach the recreated activity.
        for (android.view.MenuItem item : screen.contextMenu(0)) {
            if (item.getGroupId() == 6) {
                screen.activity.onContextItemSelected(item);
            }
        }
        screen.rotate();
        assertEquals(titles[0] + " | Elly Kasim | Minang | 1973 | Lagu daerah Minangkabau", screen.trackInfo());
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // The status page answers 404 with an empty body.
        LoopbackServer other = replaceServer().serve("/7.html", 404, "text/html", new byte[0]);
        screen.pick(3, 6);
        assertEquals("Info lagu tidak dapat diambil", ShadowToast.getTextOfLatestToast());
        assertEquals(titles[3] + " | Siaran langsung", screen.trackInfo());
        screen.answer(-1);

        // The second lookup still shows the row's fixed text, and the server's hit count proves
        // that no second request was made.
        screen.pick(3, 6);
        assertEquals(titles[3] + " | Siaran langsung", screen.trackInfo());
        assertEquals("asked once", 1, (int) other.hits.get("/7.html"));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingToWriteSettings() {
        // Group 1 asks to set a ringtone; answering the first dialog starts the write-settings
        // screen, and grant stands for coming back from it.
        screen.pick(0, 1);
        screen.answer(-1);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(screen.activity).getNextStartedActivity().getAction());
        screen.grant();
        // The first argument of sound matches RingtoneManager's constants: 1 is TYPE_RINGTONE, 2
        // TYPE_NOTIFICATION and 4 TYPE_ALARM.
        assertEquals(" ringtone=" + titles[0], screen.sound(1, "ringtone"));
        screen.pick(1, 2);
        screen.grant();
        assertEquals(" notification=" + titles[1], screen.sound(2, "notification"));
        screen.pick(2, 3);
        screen.grant();
        assertEquals(" alarm=" + titles[2], screen.sound(4, "alarm"));

        // Row 3 with group 3 must be refused with a toast instead of starting the settings flow.
        screen.pick(3, 3);
        assertEquals("Siaran langsung tidak dapat dijadikan suara alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATracksText() {
        screen.pick(2, 4);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is a fixed phrase followed by the title and the track's URL.
        assertEquals("Sedang mendengarkan " + titles[2] + " " + files[2], shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAfterDownloadAndDeletesThroughTheCache() {
        AudioCacheService cache = screen.host.get(AudioCacheService.class);
        // pick returns false when the group's item is not offered, as for a second download of a
        // track already cached; group 12 downloads into the cache.
        assertTrue(screen.pick(2, 12));
        assertTrue(cache.isCached(files[2]));
        assertTrue(screen.row(2), screen.row(2).endsWith("[Tersimpan]"));
        File file = new File(cache.getItemPath(files[2]));
        assertTrue(file.exists());

        // Group 11 on row 4 must start playback at index 4 from a local copy, so isStreaming must
        // be false.
        assertTrue(screen.pick(4, 11));
        assertTrue(player.isPlaying());
        assertFalse("the downloaded copy plays", player.isStreaming());
        assertEquals(4, player.getPlaylist().getCurrentIndex());

        assertFalse("no second download of a cached track", screen.pick(2, 12));
        // Group 19 deletes the cached copy: the file, the cache entry and the row's bracketed
        // state all go.
        assertTrue(screen.pick(2, 19));
        assertFalse(file.exists());
        assertFalse(cache.isCached(files[2]));
        assertFalse(screen.row(2).contains("["));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        LoopbackServer slow = replaceServer();
        // Serves the track's path, from "/audio/" on, slowly, so the download is still running
        // when it is cancelled.
        slow.serveSlowly(files[2].substring(files[2].indexOf("/audio/")));
        screen.pick(2, 12);
        // Waits up to five seconds for the request to reach the server before checking that the
        // row shows the running state.
        assertTrue(slow.slowRequestArrived.await(5, java.util.concurrent.TimeUnit.SECONDS));
        screen.settle();
        assertTrue(screen.row(2), screen.row(2).endsWith("[Mengunduh]"));

        assertTrue(screen.pick(2, 13));
        assertTrue(screen.row(2), screen.row(2).endsWith("[Unduhan batal]"));
        assertFalse(screen.host.get(AudioCacheService.class).isCached(files[2]));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Serves the playlist path with three #EXTINF entries, so refresh gives 4 + 3 = 7 rows,
        // and row 6 is the third new entry.
        replaceServer().serve(files[4].substring(files[4].indexOf("/playlists/")), "audio/x-mpegurl",
                "#EXTINF:100,Lagu Baru A\n/audio/a.wav\n#EXTINF:100,Lagu Baru B\n/audio/b.wav\n#EXTINF:100,Lagu Baru C\n/audio/c.wav\n");
        screen.menu(R.id.refresh);
        assertEquals(7, screen.adapter().getItemCount());
        assertEquals("Lagu Baru C | Daftar lagu dari server", screen.row(6));
    }
}
