/*
 * Holds the translated text parsed from a translation server's JSON reply; one shared Gson
 * instance fills the translatedText field through fromJSON.
 */
package net.drasavel.bungee.service.message.messagetranslator;

import com.google.gson.Gson;

/**
 * Ответ сервера перевода (LibreTranslate): {"translatedText": "..."}
 */
public class TranslateResponse {
    private static final Gson gson = new Gson();

    private String translatedText;

    public static TranslateResponse fromJSON(String json) {
        return gson.fromJson(json, TranslateResponse.class);
    }

    public String getTranslatedText() {
        return translatedText;
    }
}
