// Stand-in for the VK API server (api.vk.com/method and VK's photo upload servers), which can't be reached here.
package standin.vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.CallLog;

/**
 * Stand-in for the VK API (https://api.vk.com/method/ and VK's photo upload servers), which can't be reached here.
 * The bot's API address is the setting {@code vk-api-url} of bot.yml; pointed at {@code http://localhost:<port>/method/}
 * its calls come here. Every call is recorded (method and form parameters, see {@link #calls()}), and the answer is
 * computed from what was sent:
 * <ul>
 * <li>no access_token: error 5, as VK answers;</li>
 * <li>messages.send: the id of the new message (counted up from 1);</li>
 * <li>messages.delete: {"&lt;each id&gt;": 1}; messages.removeChatUser: 1;</li>
 * <li>photos.getMessagesUploadServer: an upload_url on this server for the peer_id;</li>
 * <li>POST upload_url (multipart, field "photo"): server, photo and hash of the bytes sent (md5);</li>
 * <li>photos.saveMessagesPhoto: a photo (owner_id = the peer the upload server was asked for) if the hash matches
 * the photo, else error 121;</li>
 * <li>any other method: error 3 "Unknown method passed".</li>
 * </ul>
 * Run alone: {@code java -cp BungeeLibs.jar standin.vk.VkApiServer [port]} prints each call.
 */
public class VkApiServer extends CallLog<VkApiServer.Call> implements AutoCloseable {

    /**
     * A recorded API call: the method and its form parameters
     */
    public static final class Call {
        private final String method;
        private final Map<String, String> params;

        Call(String method, Map<String, String> params) {
            this.method = method;
            this.params = Collections.unmodifiableMap(params);
        }

        public String method() {
            return method;
        }

        public String param(String name) {
            return params.get(name);
        }

        public Map<String, String> params() {
            return params;
        }

        @Override
        public String toString() {
            return method + " " + params;
        }
    }

    private final HttpServer server;
    private final AtomicInteger messageIds = new AtomicInteger();
    private final AtomicInteger photoIds = new AtomicInteger();
    private final boolean print;

    private VkApiServer(int port, boolean print) throws IOException {
        super("VK API stand-in");
        this.print = print;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/method/", this::handleMethod);
        server.createContext("/upload/", this::handleUpload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static VkApiServer start(int port) throws IOException {
        return new VkApiServer(port, false);
    }

    public static void main(String[] args) throws IOException {
        VkApiServer server = new VkApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091, true);
        System.out.println("VK API stand-in: " + server.url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The address to set as vk-api-url
     */
    public String url() {
        return "http://localhost:" + port() + "/method/";
    }

    private void record(Call call) {
        if (print) {
            System.out.println("[VK API] " + call);
        }
        add(call);
    }

    private void handleMethod(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        record(new Call(method, params));
        reply(exchange, answer(method, params).toString());
    }

    private JSONObject answer(String method, Map<String, String> params) {
        String token = params.get("access_token");
        if (token == null || token.isEmpty()) {
            return error(5, "User authorization failed: no access_token passed.", params);
        }
        switch (method) {
            case "messages.send":
                return response(messageIds.incrementAndGet());
            case "messages.delete": {
                JSONObject deleted = new JSONObject();
                for (String id : params.getOrDefault("message_ids", "").split(",")) {
                    deleted.put(id, 1);
                }
                return response(deleted);
            }
            case "messages.removeChatUser":
                return response(1);
            case "photos.getMessagesUploadServer": {
                String peer = params.getOrDefault("peer_id", "0");
                return response(new JSONObject().put("upload_url", "http://localhost:" + port() + "/upload/" + peer)
                        .put("album_id", -3).put("user_id", 0));
            }
            case "photos.saveMessagesPhoto": {
                String photo = params.get("photo");
                String hash = params.get("hash");
                if (photo == null || hash == null || !hash.equals(md5(photo))) {
                    return error(121, "Invalid hash", params);
                }
                JSONObject uploaded = new JSONObject(photo);
                return response(new JSONArray().put(new JSONObject().put("id", photoIds.incrementAndGet())
                        .put("owner_id", uploaded.getInt("peer")).put("album_id", -3)));
            }
            default:
                return error(3, "Unknown method passed", params);
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String peer = exchange.getRequestURI().getPath().substring("/upload/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int size = filePartSize(body, contentType, "photo");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("peer_id", peer);
        params.put("photo_bytes", String.valueOf(size));
        record(new Call("upload", params));
        if (size < 0) {
            reply(exchange, new JSONObject().put("server", 1).put("photo", "[]").put("hash", "").toString());
            return;
        }
        String photo = new JSONObject().put("peer", Integer.parseInt(peer)).put("size", size).toString();
        reply(exchange, new JSONObject().put("server", port()).put("photo", photo).put("hash", md5(photo)).toString());
    }

    // размер файла в части multipart с этим именем поля, -1 если такой части нет
    private static int filePartSize(byte[] body, String contentType, String field) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return -1;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"" + field + "\"");
        if (part < 0) {
            return -1;
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return start < 4 || end < 0 ? -1 : end - start;
    }

    private static JSONObject response(Object value) {
        return new JSONObject().put("response", value);
    }

    private static JSONObject error(int code, String message, Map<String, String> params) {
        JSONArray requestParams = new JSONArray();
        params.forEach((key, value) -> {
            if (!key.equals("access_token")) {
                requestParams.put(new JSONObject().put("key", key).put("value", value));
            }
        });
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", requestParams));
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
