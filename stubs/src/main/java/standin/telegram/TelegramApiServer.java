// Stand-in for the Telegram Bot API server (api.telegram.org), which can't be reached here.
package standin.telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.CallLog;

/**
 * Stand-in for the Telegram Bot API (https://api.telegram.org/bot&lt;token&gt;/&lt;method&gt;), which can't be reached here.
 * The bot's API address is the setting {@code tg-api-url} of bot.yml; pointed at {@code http://localhost:<port>/bot}
 * its calls come here. Every call but getUpdates is recorded (token, method, parameters: see {@link #calls()});
 * answers are computed from what was sent:
 * <ul>
 * <li>an empty token: 404 Not Found, as Telegram answers;</li>
 * <li>getUpdates: the queued updates from the offset on (long polling: waits up to the timeout sent, at most 5 s);
 * updates are queued with {@link #pushMessage} or by POSTing an Update (JSON) to {@code /updates};</li>
 * <li>sendMessage / sendPhoto: the sent message (message_id counted up, the chat and text that were sent);</li>
 * <li>deleteWebhook, sendChatAction: true; getMe: a bot user whose id is the token's number;</li>
 * <li>any other method: 404 "method not found".</li>
 * </ul>
 * Run alone: {@code java -cp BungeeLibs.jar standin.telegram.TelegramApiServer [port]} prints each call.
 */
public class TelegramApiServer extends CallLog<TelegramApiServer.Call> implements AutoCloseable {

    /**
     * A recorded API call
     */
    public static final class Call {
        private final String token;
        private final String method;
        private final Map<String, String> params;

        Call(String token, String method, Map<String, String> params) {
            this.token = token;
            this.method = method;
            this.params = Collections.unmodifiableMap(params);
        }

        public String token() {
            return token;
        }

        public String method() {
            return method;
        }

        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + params;
        }
    }

    private final HttpServer server;
    private final List<JSONObject> updates = new ArrayList<>();
    private final AtomicInteger updateIds = new AtomicInteger();
    private final AtomicInteger messageIds = new AtomicInteger();
    private final boolean print;
    private volatile boolean closed;

    private TelegramApiServer(int port, boolean print) throws IOException {
        super("Telegram API stand-in");
        this.print = print;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/updates", this::handlePush);
        server.createContext("/", this::handleMethod);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static TelegramApiServer start(int port) throws IOException {
        return new TelegramApiServer(port, false);
    }

    public static void main(String[] args) throws IOException {
        TelegramApiServer server = new TelegramApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092, true);
        System.out.println("Telegram API stand-in: " + server.url() + " (POST an Update to /updates)");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The address to set as tg-api-url
     */
    public String url() {
        return "http://localhost:" + port() + "/bot";
    }

    /**
     * Queues an update with a text message from a user, as Telegram hands it to getUpdates
     *
     * @param chatId   the chat: the user's id for private messages, a negative id for groups
     * @param chatType private, group or supergroup
     */
    public void pushMessage(long fromId, String userName, long chatId, String chatType, String text) {
        JSONObject message = new JSONObject()
                .put("message_id", messageIds.incrementAndGet())
                .put("date", System.currentTimeMillis() / 1000)
                .put("from", new JSONObject().put("id", fromId).put("is_bot", false).put("first_name", userName).put("username", userName))
                .put("chat", new JSONObject().put("id", chatId).put("type", chatType))
                .put("text", text);
        push(new JSONObject().put("message", message));
    }

    private void push(JSONObject update) {
        synchronized (updates) {
            update.put("update_id", updateIds.incrementAndGet());
            updates.add(update);
            updates.notifyAll();
        }
    }

    private void handlePush(HttpExchange exchange) throws IOException {
        push(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        reply(exchange, 200, ok(true));
    }

    private void handleMethod(HttpExchange exchange) throws IOException {
        // /bot<token>/<method>
        String path = exchange.getRequestURI().getPath();
        int slash = path.lastIndexOf('/');
        if (!path.startsWith("/bot") || slash < 4) {
            reply(exchange, 404, notFound("Not Found"));
            return;
        }
        String token = path.substring(4, slash);
        String method = path.substring(slash + 1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = parse(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));

        if (token.isEmpty()) {
            reply(exchange, 404, notFound("Not Found"));
            return;
        }
        // Telegram принимает имена методов в любом регистре (telegrambots шлет их строчными)
        String name = method.toLowerCase();
        if (name.equals("getupdates")) {
            reply(exchange, 200, ok(pollUpdates(params)));
            return;
        }
        Call call = new Call(token, method, params);
        if (print) {
            System.out.println("[Telegram API] " + call);
        }
        add(call);
        switch (name) {
            case "deletewebhook":
            case "sendchataction":
                reply(exchange, 200, ok(true));
                break;
            case "getme":
                reply(exchange, 200, ok(botUser(token)));
                break;
            case "sendmessage":
            case "sendphoto": {
                String chatId = params.getOrDefault("chat_id", "0");
                long chat = Long.parseLong(chatId);
                JSONObject message = new JSONObject()
                        .put("message_id", messageIds.incrementAndGet())
                        .put("date", System.currentTimeMillis() / 1000)
                        .put("from", botUser(token))
                        .put("chat", new JSONObject().put("id", chat).put("type", chat > 0 ? "private" : "group"));
                if (params.containsKey("text")) {
                    message.put("text", params.get("text"));
                }
                reply(exchange, 200, ok(message));
                break;
            }
            default:
                reply(exchange, 404, notFound("Not Found: method not found"));
                break;
        }
    }

    private JSONArray pollUpdates(Map<String, String> params) {
        long offset = Long.parseLong(params.getOrDefault("offset", "0"));
        long timeout = Math.min(Long.parseLong(params.getOrDefault("timeout", "0")), 5);
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout);
        int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
        synchronized (updates) {
            while (true) {
                JSONArray result = new JSONArray();
                for (JSONObject update : updates) {
                    if (update.getLong("update_id") >= offset && result.length() < limit) {
                        result.put(update);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (!result.isEmpty() || left <= 0 || closed) {
                    return result;
                }
                try {
                    updates.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return result;
                }
            }
        }
    }

    private static JSONObject botUser(String token) {
        String id = token.contains(":") ? token.substring(0, token.indexOf(':')) : "0";
        return new JSONObject().put("id", Long.parseLong(id.matches("\\d+") ? id : "0")).put("is_bot", true)
                .put("first_name", "bot").put("username", "bot" + id);
    }

    private static JSONObject ok(Object result) {
        return new JSONObject().put("ok", true).put("result", result);
    }

    private static JSONObject notFound(String description) {
        return new JSONObject().put("ok", false).put("error_code", 404).put("description", description);
    }

    // тело запроса: JSON (методы telegrambots), форма или multipart (отправка файлов)
    private static Map<String, String> parse(byte[] body, String contentType) {
        Map<String, String> params = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (contentType != null && contentType.startsWith("multipart/") && contentType.contains("boundary=")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
                int nameAt = part.indexOf("name=\"");
                int headersEnd = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || headersEnd < 0) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
                params.put(name, part.substring(0, headersEnd).contains("filename=")
                        ? "<file " + value.length() + " bytes>"
                        : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (String key : json.keySet()) {
                params.put(key, String.valueOf(json.get(key)));
            }
        } else {
            params.putAll(parseForm(text));
        }
        return params;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        closed = true;
        synchronized (updates) {
            updates.notifyAll();
        }
        server.stop(0);
    }
}
