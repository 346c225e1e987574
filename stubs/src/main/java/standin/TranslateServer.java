// Stand-in for the translation server (LibreTranslate), which can't be reached here, written for this project.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the translation server (LibreTranslate, {@code POST /translate}) that MessageTranslatorService calls:
 * it takes the form fields q, source, target and answers {@code {"translatedText": ...}}. The "translation" is computed
 * from the text sent: Russian letters are transliterated to Latin ones (ru -> en), everything else is kept.
 * Start: {@code java -cp ... standin.TranslateServer [port]} (default 5000), then point the setting
 * {@code translator-api-url} in plugins/BungeeLibs/message-translator.yml at {@code http://localhost:<port>/translate}.
 */
public final class TranslateServer {
    private static final String[] RU = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п",
            "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я"};
    private static final String[] EN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("Translate stand-in on port " + (args.length > 0 ? args[0] : "5000"));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/translate", TranslateServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String text = form.get("q");
        JsonObject answer = new JsonObject();
        int code = 200;
        if (text == null) {
            code = 400;
            answer.addProperty("error", "Invalid request: missing q parameter");
        } else {
            answer.addProperty("translatedText", "ru".equals(form.get("source")) ? transliterate(text) : text);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String transliterate(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            String lower = String.valueOf(Character.toLowerCase(c));
            int index = -1;
            for (int i = 0; i < RU.length; i++) {
                if (RU[i].equals(lower)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c) && !EN[index].isEmpty()) {
                result.append(Character.toUpperCase(EN[index].charAt(0))).append(EN[index], 1, EN[index].length());
            } else {
                result.append(EN[index]);
            }
        }
        return result.toString();
    }

    private TranslateServer() {
    }
}
