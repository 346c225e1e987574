/*
 * Carries a translation key, its replacement pairs and recipient player IDs, turned into JSON with
 * Gson for sending and rebuilt from JSON on receipt.
 */
package net.drasavel.core.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Сообщение по ключу перевода для игроков на любом сервере, передаётся через Redis в виде JSON
 */
public class RedisChatMessage {
    private static final Logger log = Logger.getLogger(RedisChatMessage.class.getName());
    private static final Gson gson = new Gson();

    /**
     * ID игроков, которым отправляется сообщение
     */
    private final Collection<Integer> recipients;
    private final String messageKey;
    /**
     * Пары замен: что заменить, на что заменить
     */
    private final String[] replaced;

    public RedisChatMessage(Collection<Integer> recipients, String messageKey, String... replaced) {
        // Copied so later changes to the caller's collection do not alter the message; a null
        // collection throws here.
        this.recipients = new ArrayList<>(recipients);
        this.messageKey = messageKey;
        this.replaced = replaced;
    }

    public String asJSON() {
        // Gson skips static fields by default, so only the recipients, key and replacements reach
        // the JSON.
        return gson.toJson(this);
    }

    public static RedisChatMessage fromJSON(String json) {
        try {
            // Any parse failure is logged and turned into null, so callers must check the result
            // before use.
            return gson.fromJson(json, RedisChatMessage.class);
        } catch (Exception e) {
            log.warning("Ошибка десериализации сообщения: " + json);
            e.printStackTrace();
            return null;
        }
    }

    public Collection<Integer> getRecipients() {
        return recipients;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String[] getReplaced() {
        return replaced;
    }
}
