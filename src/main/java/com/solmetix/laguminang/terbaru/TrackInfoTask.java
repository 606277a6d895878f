/*
 * Base for AsyncTasks that read a track's tags, with a shared helper that copies four tags out of
 * a MediaMetadataRetriever and always releases it.
 */
package com.solmetix.laguminang.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's info off the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags the retriever, already given its source, finds; released afterwards. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // An empty year tag falls back to the date tag.
            if (info.year.isEmpty()) {
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            return info;
        } finally {
            // Release runs even when extraction throws, and a failure to release is swallowed so
            // it can neither replace the tags just read nor hide the first exception.
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException ignored) {
                // nothing more to read from it
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for an absent key; it becomes "" so the TrackInfo fields
        // never hold null.
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
