package com.valtavel.khaled.aljelel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the stream server on the internet, on this machine (127.0.0.1): it serves what it
 * is given, an audio file per path, a live stream with icy- headers, and the /7.html page of a
 * stream server's figures. A path can be held part way through its answer until the caller
 * releases it, as a slow network would. The shipped track list points at PORT.
 */
public final class StreamServer implements Closeable {
    /**
     * The port of the addresses in the app's track list.
     */
    public static final int PORT = 26754;

    private static final class Answer {
        final byte[] body;
        final String type;
        final boolean live;
        volatile int holdAfter = -1;
        volatile CountDownLatch gate;

        Answer(byte[] body, String type, boolean live) {
            this.body = body;
            this.type = type;
            this.live = live;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    public StreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Serve a file at the path, such as "/remote.wav".
     */
    public StreamServer serve(String path, byte[] body, String contentType) {
        answers.put(path, new Answer(body, contentType, false));
        return this;
    }

    /**
     * Serve a live stream at the path: the body with the headers of a stream server.
     */
    public StreamServer serveLive(String path, byte[] body) {
        answers.put(path, new Answer(body, "audio/mpeg", true));
        return this;
    }

    /**
     * Serve the /7.html page with a stream server's figures.
     */
    public StreamServer serveFigures(int listeners, int online, int peak, int max, int unique, int bitrate,
                                     String song) {
        String page = String.format(Locale.US, "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>",
                listeners, online, peak, max, unique, bitrate, song);
        return serve("/7.html", page.getBytes(StandardCharsets.UTF_8), "text/html");
    }

    /**
     * Hold the answer at the path after so many bytes of its body, until the gate opens.
     */
    public void hold(String path, int afterBytes, CountDownLatch gate) {
        Answer answer = answers.get(path);
        answer.gate = gate;
        answer.holdAfter = afterBytes;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Answer answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            if (answer.live) {
                exchange.getResponseHeaders().set("icy-name", "Live radio");
                exchange.getResponseHeaders().set("icy-br", "128");
            }
            // a live stream has no length
            exchange.sendResponseHeaders(200, answer.live ? 0 : answer.body.length);
            OutputStream out = exchange.getResponseBody();
            int start = 0;
            CountDownLatch gate = answer.gate;
            if (gate != null && answer.holdAfter >= 0) {
                start = Math.min(answer.holdAfter, answer.body.length);
                out.write(answer.body, 0, start);
                out.flush();
                gate.await(60, TimeUnit.SECONDS);
            }
            out.write(answer.body, start, answer.body.length - start);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
