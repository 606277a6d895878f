/*
 * The player type is fixed to STREAM; the context argument is not read.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;

/**
 * The player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are streamed (or played from the cache). */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
