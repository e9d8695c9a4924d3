// Stand-in for the Traceback SDK's server: a small loopback HTTP server that serves the config it
// is given and records the events and logs that it receives, after checking their signatures.
package com.dralatec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final String SIGNATURE = ",\"sg\":\"";

    private final HttpServer server;
    private final String secret;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final List<JSONObject> logs = new ArrayList<JSONObject>();
    private volatile String config = "{}";
    private volatile int status = 200;
    private int configRequests;
    private int rejected;

    public StandInServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            synchronized (this) {
                configRequests++;
                notifyAll();
            }
            answer(exchange, status, config);
        });
        server.createContext("/events", exchange -> receive(exchange, events));
        server.createContext("/logs", exchange -> receive(exchange, logs));
        server.start();
    }

    /** The base URL that the SDK is given. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setConfig(JSONObject config) {
        this.config = config.toString();
    }

    /** The status of every answer from now on: 200, or an error to play a failing server. */
    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized int getConfigRequests() {
        return configRequests;
    }

    public synchronized int getRejected() {
        return rejected;
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(events);
    }

    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<JSONObject>(logs);
    }

    /** Waits until the server has answered this many config requests, or the time is up. */
    public synchronized boolean awaitConfigRequests(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (configRequests < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return configRequests >= count;
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange, List<JSONObject> into) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        int at = body.lastIndexOf(SIGNATURE);
        boolean signed = at > 0 && body.endsWith("\"}")
                && sign(body.substring(0, at) + "}").equals(body.substring(at + SIGNATURE.length(), body.length() - 2));
        synchronized (this) {
            if (!signed) {
                rejected++;
            } else if (status < 400) {
                try {
                    into.add(new JSONObject(body));
                } catch (JSONException e) {
                    rejected++;
                }
            }
        }
        answer(exchange, signed ? status : 403, "{}");
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
