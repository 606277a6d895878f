/*
 * Keeps the download records of one cache file in an access-ordered LinkedHashMap guarded by the
 * map's own lock. The synchronized getters never create records. Every setter goes through item(),
 * which inserts a blank record for a new key and may evict the eldest, and it calls the status
 * listener after the lock is released. write and read turn the records into a JSON array and back,
 * and merge copies records in from another map.
 */
package com.solmetix.laguminang.terbaru;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, by track URL, in memory. Setters create a record for an unknown
 * key and report each change to statusListener. Past maxEntries the least recently used record
 * goes, its file deleted and reported to deleteCallback. Safe to use from several threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared empty map that no listener is attached to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloaded tracks go; set by AudioCacheService from its context. */
    private static volatile String directory = "";

    /**
     * Volatile, so a callback or listener set from another thread is seen without taking the lock;
     * each is read once into a local before use.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheSession.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order (true) moves an entry to the end on every get, so the eldest is the least
        // recently read or written record. containsKey in hasItem does not count as an access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // A limit of 0 or less means no bound, as for EMPTY. With maxEntries 2, the third
                // distinct put makes the size 3, so the eldest entry is evicted and removed.
                if (maxEntries <= 0 || size() <= maxEntries) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Runs inside put, so under the lock held by the caller. A record without a path has no file,
     * so nothing is deleted and the callback is not told.
     */
    private void evict(CacheItem item) {
        if (item.path.length() > 0) {
            boolean deleted = new File(item.path).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(item.key, item.path, deleted);
            }
        }
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** A new file path in the cache directory for the track at key. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    private CacheItem item(String key) {
        // Inserting here goes through put, which is what can evict another record.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        AudioCacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the record, blank for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returning a copy keeps callers from changing the stored record outside the lock; the
        // blank record for an unknown key is not inserted.
        return item == null ? new CacheItem(key) : item.copy();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener is called after the lock is released.
        changed(key, state);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            item.keep = cached;
            // The listener receives the unchanged current state, since only keep changed.
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * The file path of the track at key; a bare file name, as CacheItem.fileName holds, is taken
     * in the cache directory. Never null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        // With no stored path, a key without '/' is taken as a file name, e.g. "song.mp3" gives
        // <directory>/song.mp3; a URL key or a null key gives "".
        return key == null || key.indexOf('/') >= 0 ? "" : new File(directory, key).getPath();
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            item.path = path;
            item.fileName = new File(path).getName();
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        changed(key, state);
    }

    /** Copies the records of other into this map; where both hold a key, other's wins. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        // Copies are taken under other's lock and stored under this one, so the two locks are
        // never held together.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // These puts can evict this map's eldest records when its limit is exceeded.
                items.put(item.key, item);
            }
        }
    }

    /** Writes the records as JSON. */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock; the bytes are written to out afterwards, and
            // out is not closed here.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.key).put("state", item.state.name())
                            .put("keep", item.keep).put("fileName", item.fileName).put("path", item.path)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a map that write wrote. */
    public static AudioCacheMap read(InputStream in, int maxEntries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole stream is buffered first, because JSONArray parses from a string.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // The new map has no delete callback. With a positive maxEntries, records past the limit
        // are evicted while reading, and their files are deleted, earliest records first.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("key"));
                // A missing field or an unknown state name throws, and either becomes an
                // IOException, so a damaged file yields no map at all.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.keep = o.getBoolean("keep");
                item.fileName = o.getString("fileName");
                item.path = o.getString("path");
                item.progress = o.getInt("progress");
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
