/*
 * onStartCommand either queues a Download on a single worker thread or, for CANCEL, marks matching
 * entries of the shared downloads list as cancelled. Each Download writes to a .part file beside
 * TO_PATH, renames it on success and broadcasts its progress locally. The list is touched by the
 * main thread (add, cancel) and by the worker (remove), so every access takes its lock. The
 * service stops itself when the last download leaves the list.
 */
package com.solmetix.laguminang.terbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP one at a time on a worker thread: FROM_URI to TO_PATH, with the
 * ACCEPT_HEADER, refusing the UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. The CANCEL action
 * stops the downloads of FROM_URI requested before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends Service {
    /**
     * This prefix starts every action and extra name, so keys read, for example, P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.solmetix.laguminang.terbaru.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * A single thread runs downloads one after another, in the order they were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Download> downloads = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(P + "extra.FROM_URI");
            // A CANCEL without TIMESTAMP defaults to Long.MAX_VALUE, so it stops every download of
            // that uri.
            long timestamp = intent.getLongExtra(P + "extra.TIMESTAMP", Long.MAX_VALUE);
            synchronized (downloads) {
                for (Download download : downloads) {
                    // For example, a cancel with timestamp 1000 stops requests stamped 900 or 1000
                    // but not one stamped 1100. Requests without TIMESTAMP count as 0.
                    if (download.uri.equals(uri) && download.timestamp <= timestamp) {
                        download.cancel();
                    }
                }
            }
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                downloads.add(download);
            }
            worker.execute(download);
        }
        // START_NOT_STICKY means that if the process is killed the service is not recreated, so
        // queued downloads are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (downloads) {
            for (Download download : downloads) {
                download.cancel();
            }
        }
        // shutdown still runs queued downloads, but each one sees cancelled at its start and
        // reports CANCELLED without connecting.
        worker.shutdown();
        super.onDestroy();
    }

    private class Download implements Runnable {
        final Intent request;
        final String uri;
        final long timestamp;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(P + "extra.FROM_URI");
            this.timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0);
        }

        void cancel() {
            cancelled = true;
            // connection is read once into a local, so fetch clearing the field meanwhile cannot
            // make the null check stale.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        @Override
        public void run() {
            String toPath = request.getStringExtra(P + "extra.TO_PATH");
            File target = new File(toPath);
            // Data goes to the .part file and is renamed only when complete, so TO_PATH never
            // holds a partial download.
            File part = new File(toPath + ".part");
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // DOWNLOADING is sent even when the file already exists, so receivers always see
                // it before DOWNLOADED.
                broadcast("DOWNLOADING", null);
                if (target.exists() && !request.getBooleanExtra(P + "extra.OVERWRITE", false)) {
                    downloaded(toPath);
                    return;
                }
                fetch(part);
                // A cancel ends fetch's loop without an exception, so cancelled is checked here to
                // keep a partial .part file from being renamed.
                if (cancelled || !part.renameTo(target)) {
                    throw new IOException("cannot write " + toPath);
                }
                downloaded(toPath);
            } catch (IOException | RuntimeException e) {
                part.delete();
                Intent result = new Intent();
                if (!cancelled) {
                    result.putExtra(P + "extra.ERROR_MESSAGE", e.getMessage());
                }
                broadcast(cancelled ? "CANCELLED" : "ERROR", result);
            } finally {
                // The removal and the emptiness check share the lock with onStartCommand's add, so
                // a download added before this point keeps the service running.
                synchronized (downloads) {
                    downloads.remove(this);
                    if (downloads.isEmpty()) {
                        stopSelf();
                    }
                }
            }
        }

        private void fetch(File part) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            connection = http;
            try {
                // This check covers a cancel that came before connection was set, when there was
                // nothing to disconnect.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                http.setInstanceFollowRedirects(true);
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    http.setRequestProperty("Accept", accept);
                }
                // getResponseCode connects. Anything but 200, for example 206 or 404, is an error.
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + ": " + uri);
                }
                String type = http.getContentType();
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A missing header gives "".
                String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                List<String> refused = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException("unacceptable content type " + mimeType + ": " + uri);
                }
                long total = http.getContentLengthLong();
                part.getParentFile().mkdirs();
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    long lastProgress = 0;
                    int n;
                    // read comes before the cancelled check, so a cancel ends the loop at the next
                    // read without an exception, and the chunk read then is discarded.
                    while ((n = in.read(buffer)) != -1 && !cancelled) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always reports. Later
                        // reports come at most every 500 ms, and the last chunks may go
                        // unreported.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            Intent progress = new Intent();
                            progress.putExtra(P + "extra.PROGRESS_BYTES", bytes);
                            // getContentLengthLong gives -1 when the length is unknown, which is
                            // reported as 0.
                            progress.putExtra(P + "extra.TOTAL_BYTES", Math.max(total, 0));
                            broadcast("PROGRESS", progress);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // HttpURLConnection can fail this way when cancel() disconnects it meanwhile.
                throw new IOException(e);
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        private void downloaded(String toPath) {
            Intent result = new Intent();
            result.putExtra(P + "extra.AUTOPLAY", request.getBooleanExtra(P + "extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            broadcast("DOWNLOADED", result);
        }

        private void broadcast(String what, Intent extras) {
            Intent intent = extras != null ? extras : new Intent();
            intent.setAction(P + "FileDownloader.broadcast." + what);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(P + "extra.FROM_URI", uri);
            intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
            // TO_PATH goes out with DOWNLOADING, PROGRESS and DOWNLOADED, but not with CANCELLED
            // or ERROR.
            if (!"CANCELLED".equals(what) && !"ERROR".equals(what)) {
                intent.putExtra(P + "extra.TO_PATH", request.getStringExtra(P + "extra.TO_PATH"));
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
