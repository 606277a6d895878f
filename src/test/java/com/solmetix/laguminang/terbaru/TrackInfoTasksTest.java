/*
 * Runs StreamInfoTask, AssetInfoTask and LocalInfoTask against LoopbackServer pages and HostMedia
 * tags, and gathers what their callbacks report into one list. The stream listener adds a
 * StreamStatus on success, or on failure the URL followed by a space and a code. The tag listener
 * adds a TrackInfo, or the text "no tags" for null. await sleeps and idles the main looper until
 * the list reaches the expected size, for up to 250 rounds of 20 ms. It then asserts the exact
 * count, so a callback that arrives too soon also fails.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    private final Callbacks.TrackLookupListener lookup = new Callbacks.TrackLookupListener() {
        @Override
        public void onTrackFound(StreamStatus info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private final TrackInfoListener tags = info -> results.add(info == null ? "no tags" : info);

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 250 && results.size() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void streamTaskReadsTheServerStatusPage() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The body holds comma-separated fields: the first six are read as current listeners,
            // online flag, peak, maximum, unique listeners and bitrate, and the rest, commas
            // included, is the song title.
            server.serve("/7.html", "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Elly Kasim - Ayam Den Lapeh, Live</body></html>");
            // The task is given the stream URL and must fetch /7.html on the same server, since
            // only that path is served.
            new StreamInfoTask(lookup).execute(server.url("/;stream.mp3"));
            await(1);

            StreamStatus info = (StreamStatus) results.get(0);
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Elly Kasim - Ayam Den Lapeh, Live", info.getSongTitle());
        }
    }

    @Test
    public void streamTaskReportsServersWithoutAStatusPage() throws Exception {
        String[] urls;
        try (LoopbackServer other = new LoopbackServer(); LoopbackServer missing = new LoopbackServer()) {
            other.serve("/7.html", "text/html", "<html><body>Icecast status</body></html>");
            missing.serve("/other", "text/plain", "");
            // Port 1 on loopback is expected to have no listener.
            urls = new String[]{other.url("/stream"), missing.url("/stream"), "http://127.0.0.1:1/stream"};
            // Each of these URLs yields two callbacks, so each wait is for two more results.
            for (String url : urls) {
                new StreamInfoTask(lookup).execute(url);
                await(results.size() + 2);
            }
        }
        // The codes are -1 for a page that is not a status page, -3 for an HTTP error and -2 when
        // nothing answers; assertSame shows that the empty StreamStatus is one shared instance.
        assertEquals("not a status page", urls[0] + " -1", results.get(0));
        assertSame(StreamStatus.empty(), results.get(1));
        assertEquals("an HTTP error", urls[1] + " -3", results.get(2));
        assertEquals("no server", urls[2] + " -2", results.get(4));
        assertSame(StreamStatus.empty(), results.get(5));
    }

    @Test
    public void tagTasksReadTheRetrieversTagsOfAnAssetAFileAndAUrl() throws Exception {
        // HostMedia is installed before any tags are set, so the retriever returns the tags set
        // below for each data source.
        HostMedia.install(1000);
        HostMedia.tag(HostMedia.asset(app, "audio/silence_596549_1.wav"), "Ayam Den Lapeh", "Elly Kasim", "Minang", "1973");
        File file = new File(app.getFilesDir(), "local.wav");
        // Creates an empty file so that the path exists.
        file.createNewFile();
        HostMedia.tag(DataSource.toDataSource(file.getPath()), "Local", "Someone", "Home", "2001");
        // A URL is tagged too, because LocalInfoTask is also given a remote path below.
        HostMedia.tag(DataSource.toDataSource("http://127.0.0.1:8750/audio/minang_1.wav"), "Remote", "Band", "Album", "2020");

        new AssetInfoTask(tags).execute(app.getAssets().openFd("audio/silence_596549_1.wav"));
        await(1);
        new LocalInfoTask(tags).execute(file.getPath());
        await(2);
        new LocalInfoTask(tags).execute("http://127.0.0.1:8750/audio/minang_1.wav");
        await(3);
        // A path with no tags and no file must still yield a TrackInfo with an empty artist, not
        // the "no tags" text.
        new LocalInfoTask(tags).execute(new File(app.getFilesDir(), "untagged.wav").getPath());
        await(4);

        TrackInfo asset = (TrackInfo) results.get(0);
        assertEquals("Elly Kasim", asset.artist);
        assertEquals("Minang", asset.album);
        assertEquals("1973", asset.year);
        assertEquals("Someone", ((TrackInfo) results.get(1)).artist);
        assertEquals("2020", ((TrackInfo) results.get(2)).year);
        assertEquals("Album", ((TrackInfo) results.get(2)).album);
        assertEquals("", ((TrackInfo) results.get(3)).artist);
    }
}
