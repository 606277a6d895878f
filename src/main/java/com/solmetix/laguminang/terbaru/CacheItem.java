/*
 * A mutable record with public fields; copy gives a separate item whose fields match at the time
 * of the call.
 */
package com.solmetix.laguminang.terbaru;

/**
 * What the audio cache knows of one track, keyed by its URL: its state, whether its downloaded
 * file is kept (keep), the file's name and full path, and the saved play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() returns this one shared instance every time, not a fresh item.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    public CacheState state = CacheState.NONE;
    public boolean keep;
    public String fileName = "";
    public String path = "";
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /** A blank item, for when there is no cache to ask. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy. The String fields are shared by reference, as Strings are immutable,
     * so later changes to either item never reach the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.state = state;
        item.keep = keep;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
