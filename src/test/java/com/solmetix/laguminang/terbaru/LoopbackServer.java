package com.solmetix.laguminang.terbaru;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on loopback for tests: each path answers with a fixed status, type and body.
 */
class LoopbackServer implements AutoCloseable {
    final HttpServer server;
    /** Counted down when a request reaches a path served with serveSlowly. */
    final CountDownLatch slowRequestArrived = new CountDownLatch(1);

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen one back from the
        // server's address.
        this(0);
    }

    /** On the given port: 8750 is the stand-in server's, which the screens' arrays name. */
    LoopbackServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** How many requests reached each served path. */
    final java.util.Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<>();

    LoopbackServer serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // Counted before the reply is sent, so a test that has seen the response also sees the
            // count.
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().add("Content-Type", type);
            // An empty body is sent with length -1, which tells HttpExchange that no body follows;
            // 0 would instead mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LoopbackServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers only after a long time, so a client can be cancelled while it waits. */
    LoopbackServer serveSlowly(String path) {
        server.createContext(path, exchange -> {
            slowRequestArrived.countDown();
            try {
                // No status is ever sent; after the sleep, or at once on interrupt, the exchange
                // is closed without a reply.
                Thread.sleep(10000);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }
}
