/*
 * doInBackground runs off the main thread. It fetches the page with 10-second timeouts, parses it,
 * and records any failure code in a field. onPostExecute then reports that code to the listener on
 * the main thread. After a failure, onError is followed by onTrackFound with an empty status, so
 * each completed run gives exactly one onTrackFound.
 */
package com.solmetix.laguminang.terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (scheme://host:port/7.html of the stream URL)
 * and gives the listener what it reports.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamStatus> {
    private final Callbacks.TrackLookupListener listener;
    private String url;
    /**
     * -3 for a non-OK response, -2 for an I/O or runtime failure, -1 for a page that does not
     * parse; it is read only when the result is null.
     */
    private int error;

    public StreamInfoTask(Callbacks.TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection http = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            try {
                http.setConnectTimeout(10000);
                http.setReadTimeout(10000);
                // SHOUTcast servers give the page only to browsers.
                http.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -3;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = http.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    // Reading stops once the body reaches 64 KiB. The check comes before each
                    // write, so up to 4095 bytes more can still be kept.
                    while ((n = in.read(buffer)) != -1 && body.size() < 65536) {
                        body.write(buffer, 0, n);
                    }
                }
                StreamStatus info = StreamStatus.parse(body.toString("UTF-8"));
                if (info == null) {
                    error = -1;
                }
                return info;
            } finally {
                // Runs on every return path, including the early non-OK return.
                http.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (info == null) {
            listener.onError(url, error);
            info = StreamStatus.empty();
        }
        listener.onTrackFound(info);
    }
}
