package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the internet servers the playlists reach, which can't be had here. On this machine
 * (port from the system property standin.port, 8750 by default) it serves:
 * <ul>
 * <li>/audio/... and /playlists/...: the files under its folder (standin.root, stubs/host/www);</li>
 * <li>/stream: a live stream of silence, one connection a listener, until the listener leaves;</li>
 * <li>/7.html: the stream's status as a SHOUTcast v1 server gives it: current listeners, status,
 * peak, maximum, unique listeners, bitrate, and the song now playing (the stream's song list,
 * one a minute).</li>
 * </ul>
 * Run it alone with: java -cp target/test-classes standin.StandInServer
 */
public class StandInServer {
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 64;

    private final HttpServer server;
    private final File root;
    private final List<String> songs;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        this.songs = Files.readAllLines(new File(root, "stream_songs.txt").toPath(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/audio/", this::serveFile);
        server.createContext("/playlists/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    /** The server the settings name, started. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer(Integer.getInteger("standin.port", 8750),
                new File(System.getProperty("standin.root", "stubs/host/www")));
        server.server.start();
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".pls") ? "audio/x-scpls" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Each 100 ms sends one 800-byte block (64 * 1000 / 8 / 10) of byte value 128, giving
            // 8000 bytes a second, as raw bytes typed audio/wav but with no WAV header, unlike a
            // SHOUTcast server, which relays its source's encoded audio.
            byte[] silence = new byte[BITRATE * 1000 / 8 / 10];
            java.util.Arrays.fill(silence, (byte) 128);
            while (true) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The song is picked from stream_songs.txt by the wall-clock minute (at 180000 ms with
        // five songs, index 3), and status, maximum and bitrate are fixed values, where a
        // SHOUTcast server reports its source's live values.
        String song = songs.get((int) (System.currentTimeMillis() / 60000 % songs.size()));
        String status;
        synchronized (this) {
            status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + BITRATE + "," + song;
        }
        send(exchange, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("Stand-in server on port " + Integer.getInteger("standin.port", 8750));
        Thread.currentThread().join();
    }
}
