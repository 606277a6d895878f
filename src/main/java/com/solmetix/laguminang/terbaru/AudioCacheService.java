/*
 * Keeps an in-memory audio download cache for one selected cache file and coordinates separate
 * loader, saver, updater and downloader services through intents and local broadcasts. Session
 * methods and start-command actions change the current AudioCacheMap or start those worker
 * services. Four inner receivers handle the workers' result broadcasts, update the shared filename
 * fields and the pending-download set, and rebroadcast AudioCache events to the rest of the app.
 * Before a saver is started with only a filename, the cache is registered in a static map under
 * that name. A counter of active foreground downloads decides when the notification is removed and
 * unsaved changes are written out.
 */
package com.solmetix.laguminang.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheSession {
    // A map for storing AudioCacheMap objects with file names as keys
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles AudioCacheLoader results. A LOADED broadcast with MERGE_AND_DELETE folds another
     * file's cache into the current session, and a plain LOADED broadcast finishes loading the
     * current file. CANCELLED and ERROR, and FILE_NOT_FOUND outside merge mode, are reported only
     * when the name matches loadingFilename, so results from a load that has been replaced are
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                if (fn != null && fn.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.solmetix.laguminang.terbaru.extra.MERGE_AND_DELETE", false);

                    // The merge-and-delete path adopts the cache loaded from fn as the current
                    // cache after passing the old current cache to its merge. It then deletes fn's
                    // file, records fn as not found and drops fn from the static map.
                    if (mergeAndDelete) {
                        boolean success = false;

                        // Only a file other than the current one is handled. If fn is current, or
                        // nothing is registered under fn, success stays false and nothing is
                        // broadcast.
                        if (fn != null && fn.length() > 0 && !fn.equals(currentFilename)) {
                            AudioCacheMap acm = getCache(fn);

                            if (acm != null) {
                                // The adopted map is re-pointed at this service's callbacks so its
                                // status changes and deletions produce this service's broadcasts.
                                acm.deleteCallback = deleteCallback;
                                acm.statusListener = statusListener;

                                // The merge is skipped when both references are the same object or
                                // when there is no current cache.
                                if (acm != currentCache && currentCache != null) {
                                    acm.merge(currentCache);
                                }

                                // From here the map loaded from fn is registered under the current
                                // filename. The entry under fn is removed below, so the map stays
                                // reachable only through currentFilename.
                                currentCache = acm;
                                registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves fn inside the app's private files
                                // directory. The deletion runs in a FileDeleteTask, and its result
                                // is ignored.
                                File f = getFileStreamPath(fn);
                                String fileToDelete = f.getAbsolutePath();

                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Do nothing
                                        }
                                    }).execute(fileToDelete);
                                }

                                // The notfound_ flag makes isNotFound true for fn, so later
                                // mergeAndDeleteCache calls for this name are skipped.
                                markNotFound(AudioCacheService.this, fn);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(fn);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Stamping lastModifiedTime makes isModified true, so the next
                            // saveIfModified writes the merged cache under the current filename.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    }
                    else if (fn.equals(currentFilename)) {
                        // Set current filename and broadcast result
                        setCurrentFilename(fn, true);

                        // Clearing pendingFilename when it names this file stops the saver
                        // receiver from starting a second load for it.
                        if (fn.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fn);
                        // loadingFilename is cleared only after setCurrentFilename. If that call
                        // found no registered cache, its startLoader for the same name is
                        // suppressed because the name still equals loadingFilename. A LOADED
                        // broadcast for a name that is neither merged nor current is ignored.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                if (fn != null && fn.equals(loadingFilename)) {
                    broadcastCancelled(fn);
                    loadingFilename = "";
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.solmetix.laguminang.terbaru.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fn);
                }
                else if (fn != null && fn.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.solmetix.laguminang.terbaru.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete) {
                    if (fn != null && fn.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a cache file other
     * than the current one. A key that is still pending releases one foreground slot when its
     * result arrives.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);

                    // The autoplay PendingIntent is fired before any bookkeeping.
                    // CanceledException is swallowed because it means the target is gone.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT");

                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // A key no longer in pendingDownloads was already released by
                    // FileDownloaderReceiver when the download finished. It is only rebroadcast,
                    // so foregroundCount is not decremented twice for one download.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, path);
                        return;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // The count is clamped at zero. When the last slot is released, unsaved
                    // changes are saved and stopForeground(true) removes the download
                    // notification.
                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Results for any name other than savingFilename are ignored.
     * Every accepted outcome clears savingFilename, then starts a loader for a non-empty
     * pendingFilename and clears that field.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.solmetix.laguminang.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                if (fn != null && fn.equals(savingFilename)) {
                    // Recording the save time makes isModified false until a later change. For
                    // example, modified at 1000 and saved at 1500 gives 1000 > 1500, which is
                    // false.
                    lastSavedTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.solmetix.laguminang.terbaru.extra.FILENAME", fn);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                if (fn != null && fn.equals(savingFilename)) {
                    broadcastCancelled(fn);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

                if (fn != null && fn.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast applies to the current session when it names
     * the current cache file, or when the current cache already holds the key. A finished download
     * for another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            String bcFileName = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.AUDIO_CACHE_FILENAME");
            // forCurrentFile is false when the broadcast carries no cache filename or names a
            // different file than the one selected now.
            boolean forCurrentFile = bcFileName != null && bcFileName.equals(currentFilename);

            if ("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH");

                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // A download that reports DOWNLOADING without having gone through
                        // downloadItem is added to pendingDownloads, so its completion broadcasts
                        // treat it as pending.
                        if (!isPending(key)) {
                            addPendingDownload(key);
                        }

                        Intent downloading = new Intent();
                        downloading.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", key);
                        downloading.putExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decForeground = false;

                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Requires a non-null current cache; currentCache.hasItem is called whenever
                    // the broadcast is not for the current file.
                    boolean saveToSession = forCurrentFile || currentCache.hasItem(key);

                    if (saveToSession) {
                        String path = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH");

                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT");

                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // This is evaluated before the key is removed from pendingDownloads,
                        // because isPending would return false afterwards.
                        if (forCurrentFile || isPending(key)) {
                            decForeground = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (decForeground) {
                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whenever the download names another cache file, including when it
                    // was also recorded in the current session above.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there
                        String path = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH");

                        // The updater is started only when the cache filename, key and path are
                        // all non-empty. Otherwise the download is recorded only in the session,
                        // if at all.
                        if (bcFileName != null && !bcFileName.isEmpty() && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                            Context context = AudioCacheService.this.getApplicationContext();
                            Intent svc = new Intent("com.solmetix.laguminang.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, context, AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras, including any autoplay flag and intent, are
                                // copied first. The explicit puts that follow then override keys
                                // with the same name.
                                svc.putExtras(intent.getExtras());
                            }

                            svc.putExtra("com.solmetix.laguminang.terbaru.extra.AUDIO_CACHE_FILENAME", bcFileName);
                            svc.putExtra("com.solmetix.laguminang.terbaru.extra.KEY", key);
                            svc.putExtra("com.solmetix.laguminang.terbaru.extra.PATH", path);

                            // ContextCompat uses startForegroundService on Android O and later,
                            // and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                boolean setProgress = false;

                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.hasItem(key)) {
                        setProgress = true;
                    }
                }

                if (!setProgress) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.solmetix.laguminang.terbaru.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.solmetix.laguminang.terbaru.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH");

                String fileName;

                // Shows only the last path segment. For example,
                // "/data/files/audio_cache/song.mp3" becomes "song.mp3", "a\\b.mp3" becomes
                // "b.mp3", and a path with no separator is shown whole.
                if (path != null) {
                    fileName = path;

                    int index = path.lastIndexOf('/');
                    if (index < 0) {
                        index = path.lastIndexOf('\\');
                    }

                    if (index >= 0) {
                        fileName = fileName.substring(index + 1);
                    }
                }
                else {
                    fileName = "";
                }

                // Both byte counts default to 0 when absent and are cast to int for setProgress.
                // Reusing the startForeground notification id updates the existing notification in
                // place.
                Notification notification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                        if (forCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);

                        String errMsg = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE");

                        if (errMsg != null && errMsg.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE", errMsg);
                            error.putExtra("com.solmetix.laguminang.terbaru.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(error);
                        }
                        else {
                            broadcastError();
                        }

                        if (forCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * lastModifiedTime and lastSavedTime are compared only by isModified. Both start at 0, so a
     * fresh service counts as unmodified.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * An empty currentFilename means no cache file is selected yet. selectCache then merges the
     * session into the chosen file instead of flushing.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress. startSaver sets it, and the saver receiver clears it on any
     * accepted result. onCreate initialises it to "".
     */
    private String savingFilename;
    /**
     * Name of the load in progress, used by startLoader to suppress duplicate requests. onCreate
     * initialises it to "", and the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * A non-empty value is loaded once the active save finishes. startLoader and the LOADED
     * handler clear it when they cover the same name.
     */
    private String pendingFilename = "";
    /**
     * The four receiver fields are null until onCreate registers them and are reset in onDestroy.
     * The null checks in onCreate keep to a single registration each.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * External listener that statusListener notifies after broadcasting, when it is non-null.
     */
    private AudioCacheSession.StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Created lazily and reused, so each progress update only replaces the content text and
     * progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that took a foreground slot through startForegroundNotification.
     * Completion handlers decrement it and clamp it at zero.
     */
    private int foregroundCount;

    /**
     * Field initialisers run in textual order, so this callback exists before currentCache is
     * built with it. statusListener is declared after currentCache, so the initial cache has no
     * status listener until onCreate attaches one.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Creates an AudioCacheMap instance with the default size
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(),
            deleteCallback);

    /**
     * Each status change from the current map stamps lastModifiedTime, broadcasts STATUS_CHANGE
     * with the state's enum name and the key, then notifies the external listener. It is attached
     * in onCreate, in setCurrentFilename and in the merge path.
     */
    private AudioCacheSession.StatusListener statusListener = new AudioCacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.STATUS", status.name());
            intent.putExtra("com.solmetix.laguminang.terbaru.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * 1024 is the size given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every download started by downloadItem passes through here. All calls use the same
     * notification id, so repeated calls keep one notification while the counter grows.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored, and a null map removes the entry. ConcurrentHashMap accepts
     * neither null keys nor null values, so both cases are kept away from put.
     */
    public static void registerCache(String filename, AudioCacheMap acm) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (acm != null) {
                    cacheMaps.put(filename, acm);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before any registration has
     * happened.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap acm = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            acm = cacheMaps.get(filename);
        }

        return acm;
    }

    /**
     * Stores notfound_ plus the filename as true in private preferences named AudioCacheService.
     * apply writes asynchronously, and isNotFound reads the same key.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Remember in SharedPreferences that this cache file was not found
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, which receives only the
     * name. A request for the name already being saved is ignored. A different name replaces
     * savingFilename, so for example a SAVED result for "a" is ignored after "b" starts.
     */
    private void startSaver(String filename, AudioCacheMap acm) {
            if (filename != null && filename.length() > 0) {
            if (acm != null && !filename.equals(savingFilename)) {
                Intent svc = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, acm);

                svc.putExtra("com.solmetix.laguminang.terbaru.extra.FILENAME", filename);

                savingFilename = filename;

                ContextCompat.startForegroundService(this, svc);
            }
        }
    }

    /**
     * Makes filename the session's cache file. It adopts an already registered map, optionally
     * merging the old one into it, or creates an empty map and starts loading from disk.
     */
    private void setCurrentFilename(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);

        // When no map is registered, the merge flag has no effect. The previous map is replaced by
        // a new empty one, which is registered before loading starts.
        if (newCache == null) {
            // Create a new cache
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);

            // Use AudioCacheLoader to load the cache contents
            startLoader(filename);
        }
        else {
            // Use previously loaded cache
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;

            // Merges only when asked and when the registered map is a different object from the
            // current one.
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }

            currentCache = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Returns true only for a non-empty name that markNotFound has flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean success = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (sp != null) {
                success = sp.getBoolean("notfound_" + filename, false);
            }
        }

        return success;
    }

    /**
     * Saves the current map under currentFilename only when isModified is true. startSaver ignores
     * an empty currentFilename, so nothing is saved before a file is selected.
     */
    private void saveIfModified() {
        if (isModified()) {
            long now = System.currentTimeMillis();

            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Tells clients that the key already has a file at the given path, so no download was started.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", from);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves without checking isModified, so switching files always writes the outgoing cache under
     * its own name.
     */
    private void flushCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCacheFile(currentFilename);
    }

    /**
     * True only when the last change is strictly newer than the last completed save.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * Ongoing and only-alert-once settings stop progress updates from re-alerting.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves currentCache, even under a filename other than currentFilename, as in a
     * SAVE_CACHE request that names another file.
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // Keep track of pending downloads
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    // Start an AudioCacheLoader service to load the cache contents for this filename
    // Only one loading session can exist at any one time
    final void startLoader(String filename) {
        // Suppresses empty names and the name that is already loading. A different name replaces
        // loadingFilename, so cancel and error results for the earlier load are then ignored.
        // Unlike the saver, the loader is started with startService.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent svc = new Intent(this, AudioCacheLoader.class);

            svc.putExtra("com.solmetix.laguminang.terbaru.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(svc);

            if (filename.equals(pendingFilename)) {
                // This load request is now active
                pendingFilename = "";
            }
        }
    }

    /**
     * The item setters delegate to the current map and become no-ops after onDestroy clears
     * currentCache.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Carries the source key and the local path. The download receivers send it after the item's
     * state is updated and its pending entry is cleared.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", from);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started. Returns false for an empty key, a missing cache, or caching disabled
     * with no usable cached copy.
     */
    @Override
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent returnIntent) {
        if (isPending(key)) {
            // Item exists and download is already pending
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // The cached flag alone is not enough; the file must still exist. A missing file falls
            // through to a new download, and overwrite=true skips this shortcut.
            if (!overwrite && currentCache.isCached(key)) {
                // Item already exists in cache
                String path = currentCache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                File dir = new File(currentCache.getDirectory());

                // Make the directory if it does not exist yet
                dir.mkdirs();

                // Assign a new file path for this item
                String path = currentCache.createPath(key);
                // The path is assigned before the downloader starts, so getItemPath returns it
                // while the item is still downloading.
                currentCache.setPath(key, path);

                // Start the FileDownloader service
                Intent svc = new Intent(this, FileDownloader.class);

                svc.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", key);
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH", currentCache.getPath(key));
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.ACCEPT_HEADER", "audio/*");
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", autoplay);
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.TIMESTAMP", System.currentTimeMillis());

                if (returnIntent != null) {
                    svc.putExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT", returnIntent);
                }

                // The downloader always receives OVERWRITE=false. The overwrite argument only
                // controls the already-cached shortcut above.
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                svc.putStringArrayListExtra("com.solmetix.laguminang.terbaru.extra.UNACCEPTABLE_MIME_TYPES", list);

                // The foreground slot is taken before the downloader starts. The key becomes
                // pending before this method returns, so it is pending by the time any downloader
                // result reaches the receivers on the main thread.
                NotificationCompat.Builder builder = getNotificationBuilder();
                startForegroundNotification(builder.setContentText("").build());
                startService(svc);

                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when no current cache exists, for example after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        String s;
        if (currentCache != null)
            s = currentCache.getDirectory();
        else
            s = "";
        return s;
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", from);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying a readable message and the key it concerns.
     */
    final void broadcastErrorMessage(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves. It carries the cache filename, not an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients that a cache file's contents are now in memory.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solmetix.laguminang.terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solmetix.laguminang.terbaru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Requires a non-null filename. It skips empty names, names flagged as not found, and the
     * current file. The load carries MERGE_AND_DELETE and never touches loadingFilename, so it can
     * run beside a normal load. Its result is handled by the merge branch of the loader receiver.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)
                && !filename.equals(currentFilename)) {
            Intent svc = new Intent(this, AudioCacheLoader.class);

            svc.putExtra("com.solmetix.laguminang.terbaru.extra.FILENAME", filename);
            svc.putExtra("com.solmetix.laguminang.terbaru.extra.MERGE_AND_DELETE", true);

            startService(svc);
        }
    }

    /**
     * Requires a non-null filename. Reselecting the current name does nothing. If no file was
     * selected yet, the in-memory session is merged into the chosen file's cache. Otherwise the
     * outgoing cache is flushed under its own name and the new one replaces it without merging.
     * With no current cache, it switches directly without merging.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    // Already the current cache
                    return;
                }

                if (!(currentFilename != null && currentFilename.length() > 0)) {
                    // Merge new session cache with the contents of the existing cache
                    setCurrentFilename(filename, true);
                    return;
                }

                // Flush current cache to disk, then load the new filename
                flushCurrentCache();
            }

            setCurrentFilename(filename, false);
        }
    }

    /**
     * False for a null key or an empty set.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Public interface methods
    @Override
    public final boolean download(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. It asks FileDownloader to cancel, and the cache
     * state changes only when the CANCELLED broadcast comes back.
     */
    @Override
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(key);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent svc = new Intent("com.solmetix.laguminang.terbaru.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                svc.putExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI", key);
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                svc.putExtra("com.solmetix.laguminang.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(svc);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is marked cached, even if its path is
     * empty or deletion is still running. The real outcome arrives as a DELETED or ERROR
     * broadcast. A file that is already gone resets the item at once, with no broadcast.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (CacheSettings.isEnabled() && currentCache.isCached(key)) {
                boolean success = false;

                String path = currentCache.getPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // The listener runs after the asynchronous delete and reads the
                        // currentCache field at that moment to clear the cached flag.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheState.READY);

                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    }
                    else {
                        currentCache.setCached(key, false);
                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }

                success = true;
                return success;
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no current cache, never null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        boolean success = false;

        if (currentCache != null) {
            success = currentCache.hasItem(key);
        }

        return success;
    }

    @Override
    public final boolean isCached(String key) {
        boolean success = false;

        if (currentCache != null) {
            success = currentCache.isCached(key);
        }

        return success;
    }

    /**
     * Returns "" when there is no current cache; otherwise whatever the map returns for the key.
     */
    @Override
    public final String getItemPath(String key) {
        String path = "";

        if (currentCache != null) {
            path = currentCache.getPath(key);
        }

        return path;
    }

    @Override
    public final String getItemFileName(String key) {
        String path = "";

        if (currentCache != null) {
            path = currentCache.getFileName(key);
        }

        return path;
    }

    /**
     * The binder is constructed with this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Create a binder for the service
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind for later bindings instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is obtained first because every receiver and broadcast depends on it.
     * The cache directory is then set, each receiver registered once, the notification channel
     * created on O and later, and a usable current map with the status listener ensured.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A static setting on AudioCacheMap pointing at the audio_cache folder in the app's
        // private files directory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());

        // Register file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter dif = new IntentFilter("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.DOWNLOADED");
            dif.addAction("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.DOWNLOADING");
            dif.addAction("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.PROGRESS");
            dif.addAction("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.CANCELLED");
            dif.addAction("com.solmetix.laguminang.terbaru.FileDownloader.broadcast.ERROR");
            dif.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, dif);
            }
        }

        // Register AudioCacheSaver receiver
        if (saverReceiver == null) {
            IntentFilter sif = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCacheSaver.broadcast.SAVED");
            sif.addAction("com.solmetix.laguminang.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            sif.addAction("com.solmetix.laguminang.terbaru.AudioCacheSaver.broadcast.ERROR");
            sif.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, sif);
                savingFilename = "";
            }
        }

        // Register AudioCacheLoader receiver
        if (loaderReceiver == null) {
            IntentFilter lif = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.LOADED");
            lif.addAction("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lif.addAction("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            lif.addAction("com.solmetix.laguminang.terbaru.AudioCacheLoader.broadcast.ERROR");
            lif.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, lif);
                loadingFilename = "";
            }
        }

        // Register AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            IntentFilter uif = new IntentFilter("com.solmetix.laguminang.terbaru.AudioCacheUpdater.broadcast.SAVED");
            uif.addAction("com.solmetix.laguminang.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            uif.addAction("com.solmetix.laguminang.terbaru.AudioCacheUpdater.broadcast.ERROR");
            uif.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, uif);
            }
        }

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are required from Android O. The id must match the builder's
        // "audio_cache", and the channel is low importance, hidden on the lock screen, without
        // badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Register the channel with the system.
            notificationManager.createNotificationChannel(mChannel);
        }

        // The EMPTY map is replaced, so session methods always work on a map that accepts changes.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        currentCache.statusListener = statusListener;
    }

    /**
     * Receivers are unregistered first, so results arriving later change no state. The save
     * started afterwards runs with its completion no longer observed. The callbacks are detached
     * because the map may stay in the static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified(); // save if there are unsaved changes

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }

        // With currentCache null, the session methods that check it become no-ops or return empty
        // results.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a non-null intent with an action. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it. START and SET_ITEM need no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.solmetix.laguminang.terbaru.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.solmetix.laguminang.terbaru.AudioCache.action.SAVE_CACHE")) {
            // Save cache to disk as a cache file using the specified filename
            String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((fn == null || fn.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                fn = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.solmetix.laguminang.terbaru.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save happens only when isModified is true; without it, it
            // always happens.
            if (!onlyIfChanged || isModified()) {
                saveCacheFile(fn);
            }
        }
        else if (action.equals("com.solmetix.laguminang.terbaru.AudioCache.action.LOAD_CACHE")) {
            // Load cache from disk using the specified filename
            String fn = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FILENAME");

            if ((fn == null || fn.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                fn = currentFilename;
            }

            // Only loads the file; currentFilename is unchanged. The LOADED result is applied only
            // when the name equals currentFilename at that time.
            startLoader(fn);
        }
        else if (action.equals("com.solmetix.laguminang.terbaru.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.solmetix.laguminang.terbaru.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.solmetix.laguminang.terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY", false);

            PendingIntent returnIntent = intent.getParcelableExtra("com.solmetix.laguminang.terbaru.extra.AUTOPLAY_INTENT");

            // The boolean result is ignored. Progress and failures reach clients only through the
            // broadcasts.
            downloadItem(url, overwrite, autoplay, returnIntent);
        }
        else if (action.equals("com.solmetix.laguminang.terbaru.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.solmetix.laguminang.terbaru.extra.FROM_URI");

            // The result is ignored. Completion is reported by a DELETED or ERROR broadcast, or
            // not at all when the file was already missing.
            deleteItem(url);
        }

        // Don't restart this service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent serviceIntent) {
        super.onTaskRemoved(serviceIntent);
    }
}
