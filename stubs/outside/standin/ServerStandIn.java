/*
 * Stand-in for the app's server (on the test class path only): a small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver) answering the app's two calls from what it holds. It serves
 * the videos registered for a project (api/video/guide, field ProjectID) and stores RSSI uploads
 * (api/rssi/upload) after checking their sign; a bad sign or a missing field gets a failure reply.
 * Replies are {"code": 0 on success, "message": ..., "data": ...}. Start it with new
 * ServerStandIn(18765).start() (the port of the app's server_url) and stop it with stop().
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStandIn {
    /** The key both sides sign with. */
    public static final String SIGN_KEY = "";
    private static final String[] UPLOAD_FIELDS = {"DeviceID", "DeviceVersion", "Type", "OpenRssi", "CloseRssi", "JumpLockStatus"};

    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> videos = new HashMap<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    public ServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/video/guide", exchange -> answer(exchange, this::videoGuide));
        server.createContext("/api/rssi/upload", exchange -> answer(exchange, this::rssiUpload));
    }

    public ServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addVideo(String projectId, String name, String url, String cover) {
        Map<String, String> video = new LinkedHashMap<>();
        video.put("name", name);
        video.put("url", url);
        video.put("cover_image", cover);
        videos.computeIfAbsent(projectId, k -> new ArrayList<>()).add(video);
    }

    private synchronized Map<String, Object> videoGuide(TreeMap<String, String> form) {
        if (!form.containsKey("ProjectID")) {
            return reply(1, "missing ProjectID", null);
        }
        return reply(0, "ok", new ArrayList<>(videos.getOrDefault(form.get("ProjectID"), new ArrayList<>())));
    }

    private Map<String, Object> rssiUpload(TreeMap<String, String> form) {
        for (String field : UPLOAD_FIELDS) {
            if (!form.containsKey(field)) {
                return reply(1, "missing " + field, null);
            }
        }
        uploads.add(form);
        return reply(0, "ok", null);
    }

    private interface Call {
        Map<String, Object> run(TreeMap<String, String> form);
    }

    private void answer(HttpExchange exchange, Call call) throws IOException {
        TreeMap<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> reply = signOf(form).equals(form.get("sign")) ? call.run(form) : reply(2, "bad sign", null);
        byte[] json = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private static Map<String, Object> reply(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    /** MD5, in upper-case hex, of the fields but the sign as "k=v&" in key order, then "key=" and the key. */
    private static String signOf(TreeMap<String, String> form) {
        StringBuilder text = new StringBuilder();
        form.forEach((k, v) -> {
            if (!k.equals("sign")) {
                text.append(k).append('=').append(v).append('&');
            }
        });
        text.append("key=").append(SIGN_KEY);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
