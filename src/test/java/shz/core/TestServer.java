/*
 * Runs the JDK HTTP server on a free loopback port and echoes every request. Each request
 * overwrites the volatile fields, so after a synchronous call a test reads what the server last
 * received.
 */
package shz.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

/**
 * The web API the tests call: the JDK's HttpServer on 127.0.0.1. It records the last request and
 * answers with its method and body; the path /missing answers 404.
 */
public final class TestServer implements AutoCloseable {
    public final HttpServer server;
    public volatile String method, uri, body;
    public volatile Headers headers;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /**
     * Starts the given server, which may be a preconfigured HttpsServer, so the caller must not
     * start it again.
     */
    public TestServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        uri = ex.getRequestURI().toString();
        headers = ex.getRequestHeaders();
        body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        byte[] out = (method + " " + body).getBytes(StandardCharsets.UTF_8);
        int status = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
        // Headers must be sent before the body stream is written; -1 for HEAD means no body,
        // otherwise the exact length is declared, e.g. a POST with body "x" answers "POST x", 6
        // bytes.
        ex.sendResponseHeaders(status, "HEAD".equals(method) ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!"HEAD".equals(method)) os.write(out);
        }
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads in chunks of up to 4096 bytes until read returns -1 at end of stream.
        for (int n; (n = is.read(buf)) != -1; ) baos.write(buf, 0, n);
        return baos.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
