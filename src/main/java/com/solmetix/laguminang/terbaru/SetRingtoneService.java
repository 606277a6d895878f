/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and calls setSound. setSound picks the folder and flag by type, copies the bytes from open,
 * replaces any MediaStore row for the same path, inserts a new one and sets it as default. A false
 * return or an exception at any step ends in the ERROR broadcast, and each intent produces exactly
 * one broadcast.
 */
package com.solmetix.laguminang.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the matching
 * public folder, adds it to the MediaStore with the matching flag and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.solmetix.laguminang.terbaru.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when an exception is thrown, so failures fall through to the ERROR
        // broadcast.
        boolean set = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // The default 0 matches none of the three RingtoneManager types, so a missing extra
            // ends in ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            set = item != null && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the public folder when it is absent; if it cannot be created the method gives
        // up.
        if (name == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        // A file of the same name in that folder is overwritten.
        File file = new File(dir, name);
        // Both streams are closed even when the copy throws.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // An empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removes any earlier row for the same path, so setting the same track twice does not
        // leave duplicate rows.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // Succeeds only if reading the default back gives the newly inserted URI.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /** The track's bytes: a bundled asset (folder/uri), a remote file, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder is used only when non-empty: folder songs and uri a.mp3 open songs/a.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // Anything neither asset nor remote is read as a file-system path.
        return new FileInputStream(item.uri);
    }
}
