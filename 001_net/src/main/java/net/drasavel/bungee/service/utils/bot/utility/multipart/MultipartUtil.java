/*
 * Builds a multipart/form-data body in memory and posts it to one URL. Each addBytesPart call
 * appends a part framed by this instance's random boundary. finish then writes the closing
 * boundary, sends the whole buffer and returns the response text, so every part must be added
 * before finish.
 */
package net.drasavel.bungee.service.utils.bot.utility.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Отправка файлов POST-запросом multipart/form-data (загрузка картинок на сервер загрузки VK)
 */
public class MultipartUtil {

    private static final String LINE = "\r\n";

    private final String url;
    /**
     * The boundary is a fixed prefix plus a UUID with its dashes removed, which makes it unlikely
     * to appear inside the file bytes.
     */
    private final String boundary = "----BotBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtil(String url) {
        this.url = url;
    }

    public void addBytesPart(String fieldName, String fileName, byte[] bytes) {
        // Each part opens with -- and the boundary, followed by the headers, a blank line made of
        // two CRLFs, the raw bytes and a trailing CRLF.
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE);
        write("Content-Type: application/octet-stream" + LINE + LINE);
        body.write(bytes, 0, bytes.length);
        write(LINE);
    }

    /**
     * Отправляет запрос и возвращает ответ сервера, или null если отправить не удалось
     */
    public String finish() {
        // finish appends the closing delimiter to the shared buffer every time it runs, so one
        // instance serves one request.
        write("--" + boundary + "--" + LINE);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            // Any status other than 200 is logged and returns null, the same result as an
            // IOException, so a caller sees no difference between the two.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("Сервер загрузки ответил " + connection.getResponseCode() + " на " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.out.println("Не удалось загрузить файл на " + url + ": " + e.getMessage());
            return null;
        }
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }
}
