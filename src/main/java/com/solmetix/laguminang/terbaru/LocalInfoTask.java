/*
 * An AsyncTask reads the tags with MediaMetadataRetriever in the background. On completion it
 * passes the TrackInfo, or null on failure, to the listener.
 */
package com.solmetix.laguminang.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file, given its path, or of a remote file, given its URL.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only http and https URIs use the map form of setDataSource, with no extra headers;
            // anything else goes to setDataSource(String).
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException, such as setDataSource rejecting the source, becomes a null
            // result.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
