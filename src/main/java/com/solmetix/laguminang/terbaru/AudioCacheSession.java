/*
 * Lists what a screen can ask of the audio cache, with every entry keyed by the track URL: start,
 * cancel and delete downloads, and read or change each entry's progress, state, flag, path and
 * file name. StatusListener is the callback that receives a key together with its new CacheState.
 */
package com.solmetix.laguminang.terbaru;

import android.app.PendingIntent;

/**
 * What a screen may ask of the audio cache: download, cancel and delete tracks by URL, and read
 * and set what the cache records of them.
 */
public interface AudioCacheSession {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean download(String key);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent returnIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();
}
