/*
 * Saves one audio cache map to an app-private file on the IntentService worker thread, while
 * showing an ongoing foreground notification. onHandleIntent gets the map that AudioCacheService
 * holds under the FILENAME extra and passes it to save. save writes a .tmp file next to the target
 * and then renames it over the target. The result goes out as a local broadcast whose action ends
 * in SAVED or ERROR and carries the same file name. AudioCacheUpdater uses save, notification and
 * NOTIFICATION_ID as well, so both services show the same notification.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that app-private file, through a
 * temporary file, in the foreground; broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.solmetix.laguminang.terbaru.";
    /** The id of the notification the saver and the updater show while they work. */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The foreground notification stays up only for the write; stopForeground(true) removes it
        // before the broadcast goes out.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        boolean saved;
        try {
            // When no map is registered under the name, map.write throws NullPointerException; the
            // RuntimeException branch catches it and the result is ERROR.
            save(this, filename, AudioCacheService.getCache(filename));
            saved = true;
        } catch (IOException | RuntimeException e) {
            saved = false;
        }
        stopForeground(true);
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(filename);
        // The temp file sits in the same directory as the target. The target is replaced only
        // after the whole map has been written to the temp file.
        File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            map.write(out);
        }
        // renameTo reports failure by returning false, not by throwing. Turning that into an
        // IOException lets both callers report ERROR.
        if (!temp.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    /** The notification a cache service shows while it works in the foreground. */
    static android.app.Notification notification(Context context) {
        // setOngoing(true) keeps the notification from being swiped away while a save or an update
        // runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
