/*
 * Both switches are constants: isEnabled and isAutoDownloadEnabled always return true, so any
 * check of them takes the enabled path.
 */
package com.solmetix.laguminang.terbaru;

/**
 * The audio cache's settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Tracks may be downloaded to the cache and kept there. */
    public static boolean isEnabled() {
        return true;
    }

    /** Downloads left queued (say, by a stopped app) are queued again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
