/*
 * Runs on the IntentService worker thread. Each request names a file in app-private storage, whose
 * JSON is parsed with the service's default cache size as the entry limit. The outcome becomes the
 * last segment of the local broadcast action, e.g. the prefix plus
 * AudioCacheLoader.broadcast.LOADED.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an app-private cache file into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with the
 * file name and the MERGE_AND_DELETE flag it was asked with. Requests are handled in order.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.solmetix.laguminang.terbaru.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        String result;
        // Try-with-resources closes the stream on every outcome; the map is registered only when
        // it was read completely.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", filename);
        // The flag is only echoed back, false when absent; this service does not act on it.
        broadcast.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
