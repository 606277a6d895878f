/*
 * Tests the Playlist model apart from the managers. It covers building rows from the screens'
 * array resources or plain arrays, and the cursor under the repeat and shuffle modes. It also
 * covers sameness checks, JSON files through PlaylistFile, expansion of M3U and PLS lists served
 * by a LoopbackServer, and AudioItem parceling. playlistOf is shared with PlaylistManagersTest.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist playlistOf(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, "Title of " + id);
        // new String[size] passes a null description for every row.
        return builder.expand(files, titles, new String[size], types).build();
    }

    @Test
    public void buildsFromTheScreenArrays() {
        // isExpandable is asked with the types array first and the files array second.
        assertTrue(Playlist.isExpandable(context, R.array.Audio596549_track_types, R.array.Audio596549_track_files));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "Audio596549/playlist";
        Playlist playlist = builder.withResources(context, R.array.Audio596549_track_files, R.array.Audio596549_track_titles,
                R.array.Audio596549_track_descriptions, R.array.Audio596549_track_types).build();

        assertEquals("Audio596549/playlist", playlist.id);
        assertEquals(5, playlist.size());
        // A new playlist has current index -1: no track chosen yet.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertEquals("Ayam Den Lapeh", asset.title);
        assertTrue(asset.isAsset());
        // Row 0 is a bundled asset and is not cacheable; row 2 is a remote URI and is.
        assertFalse(asset.isCacheable());
        assertTrue(playlist.getItem(2).isRemote());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).trackType.isLive());
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(4).trackType);
        // An index past the last row gives null rather than throwing.
        assertNull(playlist.getItem(5));
        // indexOfUri matches a row's full URI and returns -1 when no row has it.
        assertEquals(2, playlist.indexOfUri("http://127.0.0.1:8750/audio/minang_1.wav"));
        assertEquals(-1, playlist.indexOfUri("http://elsewhere/"));
    }

    @Test
    public void sequentialCursorFollowsTheRepeatMode() {
        Playlist playlist = playlistOf("p", 3);
        // From index -1 the first MANUAL advance lands on row 0 and returns true.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // With repeat off, a COMPLETED advance from the last row returns false and leaves the
        // cursor where it was.
        assertFalse("no next track with repeat off", playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the order wraps from row 2 back to row 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("previous wraps to the last", 2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a COMPLETED advance stays on the track just played.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a completed track repeats", 2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("next still moves on", 2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // Index 7 is out of range for three rows, so the cursor is reset to -1, and -1 is never
        // reported as current.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
    }

    @Test
    public void shuffleDrawsAnOrderThatVisitsEveryTrackFromTheCurrentOne() {
        Playlist playlist = playlistOf("p", 8);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffle draws its order from the current row 5, so advancing from there visits the other
        // seven rows once each.
        playlist.setCurrentIndex(5);
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));

        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // advance returns false once the order ends, since repeat is off.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue("each track once", visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, visited.size());
        // Shuffling changes only the play order; getItem still returns rows by their index.
        assertEquals("rows keep their order", "Track 3", playlist.getItem(3).title);

        Playlist other = playlistOf("p", 8);
        other.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        boolean differs = false;
        // Up to five reshuffles of eight rows; all five matching the first order by chance is very
        // unlikely.
        for (int i = 0; i < 5 && !differs; i++) {
            other.shuffle();
            differs = !other.hasSameOrder(playlist);
        }
        assertTrue(differs);
        // Going back to SEQUENTIAL restores index order, the same as a fresh playlist's.
        other.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        assertTrue("sequential again", other.hasSameOrder(playlistOf("p", 8)));
    }

    @Test
    public void samenessTestsAreNullSafe() {
        Playlist a = playlistOf("a", 2);
        assertFalse(a.isSameAs(null));
        // As the asserts show, sameness here follows the id and not the size: "a" with 3 rows
        // matches "a" with 2, and "b" does not.
        assertTrue(a.isSameAs(playlistOf("a", 3)));
        assertFalse(a.isSameAs(playlistOf("b", 2)));
        assertTrue(a.isSameObject(a));
        // isSameObject is identity, so an equal but separate playlist is not the same object.
        assertFalse(a.isSameObject(playlistOf("a", 2)));
        assertFalse(AudioItem.areSame(null, a.getItem(0)));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
        // Items of different playlists match when their fields match; row 1 of any playlistOf
        // result has the same URI and title.
        assertTrue(AudioItem.areSame(a.getItem(1), playlistOf("c", 2).getItem(1)));
        assertFalse(a.getItem(0).isSameAs(AudioItem.empty()));
        // An empty item matches nothing, not even another empty item.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void playlistFileRoundTripsThroughJson() throws Exception {
        Playlist playlist = playlistOf("Audio596549/playlist", 3);
        playlist.folder = "audio";
        playlist.creator = "creator";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.getItem(1).artist = "Artist";
        playlist.setCurrentIndex(2);
        // Taken before save, so the timestamp that save writes can be checked as not earlier.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test_playlist.json");
        assertFalse(file.hasFailed());
        // The timestamp comes from the file, so a load can tell how old the saved playlist is.
        assertTrue(file.timestamp >= before);
        Playlist loaded = file.read(context);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.title, loaded.title);
        assertEquals("audio", loaded.folder);
        assertEquals("creator", loaded.creator);
        // annotation was never set, and it comes back null from the file.
        assertNull(loaded.annotation);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        assertEquals("Artist", loaded.getItem(1).artist);
        assertTrue(loaded.getItem(1).isSameAs(playlist.getItem(1)));
        assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).trackType);
    }

    @Test
    public void playlistFileReportsMissingBrokenAndCancelledFiles() throws Exception {
        try {
            // A missing file makes load throw FileNotFoundException rather than marking the file
            // as failed.
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Valid JSON of the wrong shape, with tracks as a number, so load records failure
            // instead of throwing.
            out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());

        new Playlist.PlaylistFile(playlistOf("p", 2)).save(context, "cancelled.json");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Marked cancelled before the load; the load keeps that state, and read then gives null.
        cancelled.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        cancelled.load(context, "cancelled.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));
    }

    @Test
    public void expandReplacesRemotePlaylistsWithTheirEntries() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // Entry one is relative, so it resolves against the list's URL, and its title keeps
            // its comma. The -1 length marks entry two live. Entry three has no EXTINF line, so
            // its title is built from the row title and its position, "M3U 3".
            server.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:215,Singer - First, Song\nsongs/one.mp3\n"
                    + "#EXTINF:-1,Live Radio\nhttp://radio.example/live\n\nhttp://other.example/two.mp3\n");
            // Entry 2 has no Title line, so it is named "PLS 2", and its Length of -1 marks it
            // live.
            server.serve("/list.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=http://a.example/1.mp3\n"
                    + "Title1=Pls One\nLength1=100\nFile2=http://a.example/live\nLength2=-1\nVersion=2\n");

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X");
            Playlist playlist = expander.expand(
                    new String[]{"audio/a.wav", server.url("/list.m3u"), server.url("/list.pls")},
                    new String[]{"Asset", "M3U", "PLS"}, new String[]{"d0", "d1", "d2"},
                    new String[]{"asset", "playlist", ""}).build();

            assertFalse(expander.isRunning());
            // Six rows: the asset, three from the M3U and two from the PLS.
            assertEquals(6, playlist.size());
            assertEquals("Asset", playlist.getItem(0).title);
            assertEquals("Singer - First, Song", playlist.getItem(1).title);
            assertEquals(server.url("/songs/one.mp3"), playlist.getItem(1).uri);
            // Expanded entries take the description of the row they replace.
            assertEquals("d1", playlist.getItem(1).description);
            assertFalse(playlist.getItem(1).trackType.isLive());
            assertTrue(playlist.getItem(2).trackType.isLive());
            assertEquals("M3U 3", playlist.getItem(3).title);
            assertEquals("Pls One", playlist.getItem(4).title);
            assertEquals("PLS 2", playlist.getItem(5).title);
            assertTrue(playlist.getItem(5).trackType.isLive());
        }
    }

    @Test
    public void expandFailsOnAnUnreachablePlaylistAndStopsWhenCancelled() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/gone.m3u", 404, "text/html", "<html>no</html>".getBytes("UTF-8"));
            server.serveSlowly("/slow.m3u");

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("x", "X");
            // A 404 for a playlist row makes build return null.
            assertNull(failing.expand(new String[]{server.url("/gone.m3u")}, new String[]{"T"}, new String[]{""},
                    new String[]{"playlist"}).build());

            final Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("y", "Y");
            // A new expander is pending until expand starts.
            assertTrue(slow.isPending());
            final Playlist[] result = new Playlist[1];
            // expand blocks on the slow server, so it runs on a worker thread while this thread
            // cancels; descriptions are null here.
            Thread worker = new Thread(() -> result[0] = slow.expand(new String[]{server.url("/slow.m3u"), server.url("/slow.m3u")},
                    new String[]{"A", "B"}, null, new String[]{"playlist", "playlist"}).build());
            worker.start();
            // Cancels only once the first request is in flight.
            assertTrue(server.slowRequestArrived.await(5, java.util.concurrent.TimeUnit.SECONDS));
            long start = System.currentTimeMillis();
            slow.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            // The worker must end well before the handler's ten-second sleep, so cancel must cut
            // short the wait on the request.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertTrue(slow.isCancelled());
            assertFalse(slow.isRunning());
            assertNotNull(result[0]);
            // A cancelled expansion still builds a playlist, empty here because neither row
            // finished expanding.
            assertEquals(0, result[0].size());
        }
    }

    @Test
    public void audioItemTravelsThroughAParcel() {
        AudioItem item = playlistOf("p", 1).getItem(0);
        item.year = "1999";
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the whole Bundle and reading it back passes the item through its Parcelable
        // code.
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel so the bundle is read from the start.
        parcel.setDataPosition(0);
        // The class loader lets the Bundle find AudioItem's CREATOR when it unparcels the item.
        android.os.Bundle copy = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = copy.getParcelable("GettingTrackInfo");
        assertTrue(back.isSameAs(item));
        assertEquals("1999", back.year);
        assertEquals(item.trackType, back.trackType);
    }
}
