// Stand-in for a hastebin paste server (such as paste.md-5.net), which PasteUtils posts to; it can't be reached
// from here. Written for this project: a small HTTP server on this machine (JDK com.sun.net.httpserver).
// POST /documents stores the body and answers {"key":"<key>"}, the key being the start of the body's SHA-1;
// GET /raw/<key> and GET /<key> give the stored text back, 404 when there is none.
// Run: new PasteServer(0).start(), then point paste-url (plugins/BungeeLibs/paste-utils.yml) at getUrl().
package standin.paste;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PasteServer {
    private final HttpServer server;
    private final Map<String, String> pastes = new ConcurrentHashMap<>();

    public PasteServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public PasteServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The text stored under {@code key}, or null. */
    public String get(String key) {
        return pastes.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/documents")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = key(text);
            pastes.put(key, text);
            answer(exchange, 200, "application/json", "{\"key\":\"" + key + "\"}");
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            String key = path.startsWith("/raw/") ? path.substring(5) : path.substring(1);
            String text = pastes.get(key);
            if (text != null) {
                answer(exchange, 200, "text/plain; charset=utf-8", text);
                return;
            }
        }
        answer(exchange, 404, "application/json", "{\"message\":\"Document not found.\"}");
    }

    private static String key(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                key.append(String.format("%02x", digest[i]));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
