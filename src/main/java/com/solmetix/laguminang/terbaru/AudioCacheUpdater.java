/*
 * Runs each request on the IntentService worker thread in the foreground, with AudioCacheSaver's
 * notification id and notification. It writes the result through AudioCacheSaver.save, so the same
 * temp-file-and-rename step applies. Any IOException or RuntimeException during the load, the
 * update or the save turns the reply into ERROR.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): takes
 * that file's registered map or loads it, marks the track downloaded and kept at its path, and
 * saves the file, in the foreground. Broadcasts SAVED with the key, path and autoplay extras, or
 * ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.solmetix.laguminang.terbaru.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map registered with AudioCacheService is changed in place, so the copy in memory
            // stays the same as the file that gets written.
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is treated as the first write and starts an empty map of the
                    // default size. Any other read failure ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, cached flag and DOWNLOADED state are all set before the save, so the file
            // never records half of the entry.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            broadcast = new Intent(P + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(P + "extra.PATH", path);
            broadcast.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
            // The cast selects the putExtra overload that takes a Parcelable. A missing
            // AUTOPLAY_INTENT is passed on as a null extra.
            broadcast.putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent(P + "AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        // The category and the KEY extra are added after the try, so both SAVED and ERROR
        // broadcasts carry the key.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
