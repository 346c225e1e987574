package net.drasavel.core.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.ConfigurableService;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

/**
 * Выкладывает длинный текст на сервер паст (hastebin: POST /documents, ответ {"key": "..."}) и отдаёт ссылку на него.
 * Адрес сервера паст - настройка paste-url в конфиге paste-utils.yml.
 */
@Service
public class PasteUtils extends ConfigurableService {
    private static final Logger log = Logger.getLogger(PasteUtils.class.getName());

    /**
     * Static so the static paste() can read it, and volatile because a config reload can write it
     * while another thread is pasting. The current value is the default passed to getOrSet.
     */
    private static volatile String pasteUrl = "https://paste.md-5.net";

    @PostConstruct
    public void onInit() {
        afterConfigReload();
    }

    @Override
    public void afterConfigReload() {
        pasteUrl = getConfig().getOrSet("paste-url", pasteUrl);
    }

    /**
     * Выкладывает пасту. Вызывать не из основного потока: ждёт ответа сервера.
     *
     * @param name  кто выкладывает
     * @param title заголовок
     * @param text  текст пасты
     * @return ссылка на пасту или сообщение об ошибке
     */
    public static String paste(String name, String title, String text) {
        String base = pasteUrl.endsWith("/") ? pasteUrl.substring(0, pasteUrl.length() - 1) : pasteUrl;
        // The paste is the title line, then the name line, a blank line and the text.
        String content = title + "\n" + name + "\n\n" + text;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/documents").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // Any code but 200, other 2xx codes included, gives an error text instead of a link.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.severe("Сервер паст " + base + " ответил кодом " + connection.getResponseCode());
                return "Ошибка загрузки пасты: код " + connection.getResponseCode();
            }
            try (InputStream in = connection.getInputStream()) {
                JsonObject response = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A response without "key" throws NullPointerException, which the catch turns into
                // an error text.
                return base + "/" + response.get("key").getAsString();
            }
        } catch (IOException | RuntimeException e) {
            // Callers always get a string and never an exception, so they must tell a link from an
            // error text themselves.
            log.severe("Ошибка загрузки пасты на " + base + ": " + e);
            return "Ошибка загрузки пасты: " + e.getMessage();
        }
    }
}
