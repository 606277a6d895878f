/*
 * Callback that hands over the tags a task read, or null.
 */
package com.solmetix.laguminang.terbaru;

/**
 * Hears the tags an info task read, on the main thread: null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
