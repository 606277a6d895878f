/*
 * Holds listener interfaces only, and the private constructor stops it from being instantiated.
 * TrackLookupListener splits a lookup's outcome into onTrackFound with a status and onError with a
 * url and an int code.
 */
package com.solmetix.laguminang.terbaru;

/**
 * The listeners of the track-info tasks.
 */
public final class Callbacks {
    private Callbacks() {
    }

    /**
     * Hears a stream's status lookup, on the main thread. A failed lookup calls onError with the
     * stream's URL and a code (-1: the server's answer is not a status page, -2: the server could
     * not be reached or read, -3: the server answered with an HTTP error), then onTrackFound with
     * StreamStatus.empty().
     */
    public interface TrackLookupListener {
        void onTrackFound(StreamStatus info);

        void onError(String url, int code);
    }
}
