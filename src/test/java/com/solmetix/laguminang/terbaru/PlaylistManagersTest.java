/*
 * Runs one set of tests against each of thirteen IntentService playlist managers. Each parameter
 * pairs a manager class with the owner name that prefixes its actions, broadcasts and preferences.
 * Each test builds intents with that prefix and runs the service through Robolectric, then idles
 * the main looper so local broadcasts are delivered. It then reads the broadcasts gathered by the
 * receiver from setUp, the STATUS kept in shared preferences, and the manager's static Playlist
 * field found by reflection.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the 13 playlist managers, run by its own intents: LOAD, EXPAND (then SAVE) and CANCEL,
 * and the error paths they share.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share this one prefix for every manager, unlike actions and broadcasts, which use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.solmetix.laguminang.terbaru.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> c : Arrays.asList(Audio596022_PlaylistManager.class, Audio596034_PlaylistManager.class,
                Audio596044_PlaylistManager.class, Audio596549_PlaylistManager.class, Audio596556_PlaylistManager.class,
                Audio596567_PlaylistManager.class, AudioplayerPlaylistManager.class,
                Audioplayer_1590562831_6e32458ade_PlaylistManager.class, Audioplayer_1602647351_9223cfe926_PlaylistManager.class,
                Audioplayer_1602654548_0113a2db50_PlaylistManager.class, Audioplayer_1602655173_067cdb7a39_PlaylistManager.class,
                Audioplayer_1602655307_29ffc0789f_PlaylistManager.class, Audioplayer_1612424513_a779203de4_PlaylistManager.class)) {
            // AudioplayerPlaylistManager carries no owner in its class name, so its owner is given
            // here; every other owner is the simple name minus _PlaylistManager, e.g.
            // Audio596022_PlaylistManager gives Audio596022.
            String owner = c == AudioplayerPlaylistManager.class ? "Audioplayer_1602648757_f560573e8c"
                    : c.getSimpleName().replace("_PlaylistManager", "");
            managers.add(new Object[]{c, owner});
        }
        return managers;
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private LoopbackServer server;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(Class<?> manager, String owner) {
        this.manager = (Class<? extends IntentService>) manager;
        // The trailing dot lets actions and broadcasts be built by appending, and the preferences
        // name by dropping the last character.
        this.prefix = "com.solmetix.laguminang.terbaru." + owner + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // All five outcomes share one receiver, so broadcasts holds them in the order they were
        // sent.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent that carries the default category matches a filter only if the filter lists
        // that category as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The playlist slot is static and would carry over from the previous test, changing what
        // EXPAND and SAVE find; it is cleared first.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Several tests bind the same fixed port, so the server must be stopped before the
            // next test binds it again.
            server.close();
        }
    }

    /** The manager's static playlist slot, which screens fill before EXPAND and SAVE. */
    private Field currentPlaylistField() {
        // Takes the first static field of type Playlist; a manager without one fails the test with
        // the AssertionError below.
        for (Field f : manager.getDeclaredFields()) {
            if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new AssertionError("no playlist slot in " + manager);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The field is static, so the target object passed is null.
        currentPlaylistField().set(null, playlist);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private IntentService run(Intent intent) {
        // handleIntent runs onHandleIntent on this thread, so the call returns after the work is
        // done; idling the main looper then delivers the local broadcasts it sent.
        IntentService service = Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        // Strips the broadcast prefix and appends the STATUS extra when present, e.g. prefix +
        // broadcast.PLAYLIST_NOT_LOADED with STATUS STALE gives "PLAYLIST_NOT_LOADED STALE"; with
        // no broadcast received, get(-1) throws.
        return last.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : " " + status);
    }

    private String status() {
        // Preferences are named by the prefix without its trailing dot, and read with a null
        // default, so null means no status was written.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(boolean save) {
        // Every manager is given the same Audio596549 arrays, so all expand the same five rows,
        // and the result is saved as expanded.json when SAVE_AFTER_EXPANDING is set.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596549_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596549_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596549_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596549_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** The stand-in server's address, as the screens' arrays name it. */
    private void serveRemotePlaylist() throws Exception {
        // The M3U lists two entries by path only, so they resolve against this server's address.
        server = new LoopbackServer(8750);
        server.serve("/playlists/minang.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Lagu A\n/audio/a.wav\n#EXTINF:90,Lagu B\n/audio/b.wav\n");
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        // Written just now, so the one-day max age on the next line makes the load FRESH.
        new Playlist.PlaylistFile(PlaylistTest.playlistOf("Owner/playlist_1", 3)).save(app, "saved.json");
        run(load("saved.json", 86400000L));

        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals("Owner/playlist_1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        Playlist loaded = (Playlist) currentPlaylistField().get(null);
        assertEquals(3, loaded.size());

        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "resaved.json"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath("resaved.json").exists());

        // The sleep makes the saved file older than the 1 ms max age used next, so that load
        // reports STALE.
        Thread.sleep(5);
        run(load("saved.json", 1));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        assertEquals("STALE", status());

        run(load("missing.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertEquals("NOT_FOUND", status());

        // Mode 0 is MODE_PRIVATE; the text is not playlist JSON, so the load ends in
        // ERROR_LOADING.
        try (java.io.OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(load("broken.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandsTheScreenArraysThenSaves() throws Exception {
        serveRemotePlaylist();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Owner/playlist_1";
        // The seed has the playlist's id and no rows; EXPAND fills in the rows and keeps the id,
        // as the broadcast's PLAYLIST_ID shows.
        setCurrentPlaylist(seed.build());
        // A row tapped while the service held another playlist: it waits for this one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent("com.solmetix.laguminang.terbaru.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.solmetix.laguminang.terbaru.extra.TRACK_INDEX", 5);
        play.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_ID", "Owner/playlist_1");
        play.putExtra("com.solmetix.laguminang.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load("x.json", 0), 0));
        // Started before EXPAND, so the request for track 5 of "Owner/playlist_1" is already
        // waiting when the manager publishes the expanded playlist.
        audioService.onStartCommand(play, 0, 1);

        run(expand(true));

        // The first broadcast is EXPANDED and the last SAVED, because SAVE_AFTER_EXPANDING is
        // true.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring((prefix + "broadcast.").length()));
        assertEquals("Owner/playlist_1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = (Playlist) currentPlaylistField().get(null);
        // Six rows: the arrays' five, with the remote playlist row 4 replaced by the M3U's two
        // entries, so row 5 is the second entry, "Lagu B".
        assertEquals(6, expanded.size());
        assertEquals("Lagu B", expanded.getItem(5).title);
        assertEquals("the service plays the expanded rows", expanded, audioService.getPlaylist());
        assertEquals("Lagu B", audioService.getCurrentItem().title);
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", status());

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reloads from the file just written, to check the save holds the same six rows.
        file.load(app, "expanded.json");
        assertEquals(6, file.read(app).size());
        assertTrue(file.read(app).isSameAs(expanded));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        server = new LoopbackServer(8750);
        server.serveSlowly("/playlists/minang.m3u");
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Owner/playlist_1";
        setCurrentPlaylist(seed.build());

        // Started through onStartCommand instead of run, so EXPAND works on the IntentService's
        // worker thread and CANCEL can arrive while that thread waits on the slow request.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        service.onStartCommand(expand(true), 0, 1);
        // Cancels only once the expansion is blocked on the request, so the cancel hits a running
        // expansion.
        assertTrue(server.slowRequestArrived.await(5, java.util.concurrent.TimeUnit.SECONDS));
        service.onStartCommand(intent("CANCEL"), 0, 2);
        // Polls up to 100 times at 50 ms, idling the main looper each time so a broadcast sent
        // from the worker thread gets delivered.
        for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void reportsTheSharedErrors() throws Exception {
        // An empty filename is reported as ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED.
        run(load("", 0));
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());

        // The playlist slot is null here, as setUp cleared it.
        run(expand(false));
        assertEquals("without a playlist", "ERROR ERROR_EXPANDING", lastBroadcast());

        server = new LoopbackServer(8750);
        // The remote playlist answers 404 with no body, so expansion fails; the slot must still
        // hold the seed afterwards.
        server.serve("/playlists/minang.m3u", 404, "text/html", new byte[0]);
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Owner/playlist_1";
        setCurrentPlaylist(seed.build());
        run(expand(false));
        assertEquals("an unreachable remote playlist", "ERROR ERROR_EXPANDING", lastBroadcast());
        assertNotNull(currentPlaylistField().get(null));

        // With the slot cleared, SAVE has no playlist to write.
        setCurrentPlaylist(null);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        assertEquals("ERROR_SAVING", status());
    }
}
