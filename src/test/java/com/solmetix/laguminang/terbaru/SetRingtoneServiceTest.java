/*
 * Starts SetRingtoneService directly, with an intent built from its extras, and checks the single
 * local broadcast it sends back. run registers a receiver for the RINGTONE_SET and ERROR actions
 * and starts the service once. It then sleeps and idles the main looper until a result arrives,
 * for at most 100 rounds of 50 ms, and asserts that exactly one came. Each test first registers
 * MediaStoreStandIn as the "media" provider, so the service's writes go to a provider the test can
 * query.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.MediaStoreStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of every extra and action name; run strips it to return the bare action.
     */
    private static final String P = "com.solmetix.laguminang.terbaru.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(AudioItem item, String folder, int type) throws InterruptedException {
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The filter also lists CATEGORY_DEFAULT, so broadcasts carrying that category still match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // startCommand(0, 1) passes flags 0 and start id 1 with the intent given to buildService.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // LocalBroadcastManager delivers on the main looper, which is idled on every round.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void setsAnAssetTrackAsTheDefaultRingtone() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Builds the playlist from the Audio596549 resource arrays and takes its first item.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        AudioItem item = builder.withResources(app, R.array.Audio596549_track_files, R.array.Audio596549_track_titles,
                R.array.Audio596549_track_descriptions, R.array.Audio596549_track_types).build().getItem(0);

        assertEquals("RINGTONE_SET", run(item, null, RingtoneManager.TYPE_RINGTONE));

        // The default ringtone setting must now point to a media row whose file lies under a
        // Ringtones folder, is 844 bytes long and is flagged as a ringtone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        android.database.Cursor row = app.getContentResolver().query(ringtone, new String[]{"_data", "is_ringtone"}, null, null, null);
        assertTrue(row.moveToFirst());
        String path = row.getString(0);
        assertTrue(path, path.endsWith("/Ringtones/silence_596549_1.wav"));
        assertEquals(844, new File(path).length());
        assertEquals("true", row.getString(1));
    }

    @Test
    public void reportsAnErrorForATrackItCannotRead() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // An asset path that does not exist; the service must answer ERROR for an alarm request.
        AudioItem missing = new AudioItem("Gone", "audio/no_such_file.wav", "", AudioItem.TrackType.ASSET);
        assertEquals("ERROR", run(missing, null, RingtoneManager.TYPE_ALARM));
    }
}
