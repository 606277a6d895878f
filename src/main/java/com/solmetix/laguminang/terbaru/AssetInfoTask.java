/*
 * Runs readTags on a MediaMetadataRetriever pointed at the asset's range of its file. It hands the
 * result to the listener in onPostExecute, or null on failure.
 */
package com.solmetix.laguminang.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, given its file descriptor (closed afterwards).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor afd = assets[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit reading to the asset's range within the descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read yields null, and the listener receives that null as the result.
            return null;
        } finally {
            try {
                afd.close();
            } catch (java.io.IOException ignored) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
