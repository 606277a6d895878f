/*
 * Tests AudioCacheService against a LoopbackServer that serves a plain track, an HTML page, a slow
 * track and nothing at other paths. Each test starts the cache service through intents from a
 * ServiceHost and waits on the cache's state or on the local broadcasts it sends. Those broadcasts
 * are recorded by their short names in setUp. The tests cover a full download, play and delete
 * round trip, the failure and cancel paths, and reloading the saved cache after the service is
 * destroyed.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.solmetix.laguminang.terbaru.";
    private final ServiceHost host = new ServiceHost();
    /**
     * Records each cache broadcast's action without its long prefix, for example "DOWNLOADED", in
     * the order received.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private LoopbackServer server;
    private String song;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        // The track is 50000 zero bytes, so the first test can check the cached file's exact
        // length.
        server.serve("/song.mp3", 200, "audio/mpeg", new byte[50000]);
        server.serve("/error.html", 200, "text/html; charset=utf-8", "<html>not here</html>".getBytes("UTF-8"));
        // This path answers slowly, which keeps a download running long enough for the test to
        // cancel it.
        server.serveSlowly("/slow.mp3");
        song = server.url("/song.mp3");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so adding
        // the default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        // Passes null for the cache file name, as the restart test does before making a new
        // service, so each test begins without this one's registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Sends a DOWNLOAD intent for url; the AUTOPLAY flag is true only when a PendingIntent is
     * given, and that intent goes along as AUTOPLAY_INTENT.
     */
    private AudioCacheService download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        return (AudioCacheService) host.start(intent);
    }

    @Test
    public void downloadsATrackIntoTheCacheThenPlaysItAndDeletesIt() throws Exception {
        // Every source reports one second of media, so the player can prepare the downloaded
        // track.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = host.get(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistExpander("p", "P").expand(new String[]{song}, new String[]{"Song"}, null, new String[]{"file"}).build());
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.selectCache("audio_cache.dat");
        // A PLAY intent for track 0, wrapped as the autoplay PendingIntent, so the finished
        // download starts playback.
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0);
        download(song, PendingIntent.getService(host.app, 1, play, 0));
        host.waitFor(() -> cache.isCached(song) && player.isPlaying());
        // isStreaming false shows the player used the cached file and not the URL.
        assertFalse("the downloaded file plays", player.isStreaming());
        CacheItem item = cache.getItem(song);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.keep);
        File file = new File(cache.getItemPath(song));
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(50000, file.length());
        // getItemPath also accepts the bare file name and resolves it to the same path.
        assertEquals("the name alone finds the file", file.getPath(), cache.getItemPath(item.fileName));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // A second download of a track already cached ends with ALREADY_IN_CACHE and leaves no
        // foreground notification behind.
        download(song, null);
        host.waitFor(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull("no download notification is left", shadowOf(cache).getLastForegroundNotification());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
        host.start(delete.putExtra(P + "extra.FROM_URI", song));
        host.waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
        // After a delete the item stays known, with its state back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(song).state);
    }

    @Test
    public void refusedPagesMissingFilesAndCancelledDownloadsEndWithoutAFile() throws Exception {
        String page = server.url("/error.html");
        String missing = server.url("/missing.mp3");
        AudioCacheService cache = download(page, null);
        download(missing, null);
        host.waitFor(() -> cache.getItem(page).state == CacheItem.CacheState.ERROR
                && cache.getItem(missing).state == CacheItem.CacheState.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getItemPath(page)).exists());

        String slow = server.url("/slow.mp3");
        download(slow, null);
        host.waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // Waits until the slow request actually reaches the server, so the cancel hits a transfer
        // that is in progress.
        assertTrue(server.slowRequestArrived.await(5, java.util.concurrent.TimeUnit.SECONDS));
        cache.cancelDownload(slow);
        host.waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        // The ".part" file is checked as well, so a cancelled download leaves no partial file
        // behind.
        assertFalse(new File(cache.getItemPath(slow) + ".part").exists());
    }

    @Test
    public void theCacheOutlivesARestartOfTheService() throws Exception {
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.selectCache("audio_cache.dat");
        download(song, null);
        // Waiting for SAVED as well as cached ensures audio_cache.dat is on disk before the
        // service is destroyed.
        host.waitFor(() -> cache.isCached(song) && broadcasts.contains("SAVED"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = host.get(AudioCacheService.class);
        // The new service does not know the track until selectCache reloads the saved file.
        assertFalse(restarted.hasItem(song));
        restarted.selectCache("audio_cache.dat");
        host.waitFor(() -> restarted.isCached(song));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(song).state);
        assertTrue(new File(restarted.getItemPath(song)).exists());
    }
}
