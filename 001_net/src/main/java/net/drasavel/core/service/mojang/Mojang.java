/*
 * Looks up a Minecraft account's UUID by username over HTTP against a configurable API base.
 * connect() must run first, because getUUIDOfUsername resolves its path against the URL built
 * there; each lookup is one GET with 5-second connect and read timeouts.
 */
package net.drasavel.core.service.mojang;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Клиент Mojang API: UUID аккаунта по нику.
 * Адрес API задается настройкой "api-url" конфига mojang (DefaultMojangService).
 */
public class Mojang {

    private static final int TIMEOUT_MILLIS = 5000;

    private final String apiUrl;
    private URL profilesUrl;

    public Mojang(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Подготавливает адрес API, бросает исключение если адрес неверный
     */
    public Mojang connect() throws IOException {
        // The trailing slash keeps the base path: with it, ".../api/" plus "users/..." gives
        // ".../api/users/...", but without it the last segment "api" would be replaced.
        profilesUrl = new URL(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/");
        return this;
    }

    /**
     * UUID аккаунта без дефисов или null, если аккаунта с таким ником нет
     */
    public String getUUIDOfUsername(String username) throws IOException {
        URL url = new URL(profilesUrl, "users/profiles/minecraft/" + URLEncoder.encode(username, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        // 204 or 404 mean no account with that name and give null; any other code except 200
        // throws.
        if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Mojang API ответил " + code + " на запрос " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            JsonObject profile = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The "id" field is returned as sent.
            return profile.get("id").getAsString();
        }
    }
}
