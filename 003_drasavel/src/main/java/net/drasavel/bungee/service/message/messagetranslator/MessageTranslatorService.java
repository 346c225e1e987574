/*
 * Fills in missing English message texts by machine-translating the Russian ones, at startup and
 * again on each config reload. Startup first reads the translation endpoint from the
 * message-translator config. It then walks every message held by the message service. Each entry
 * with absent or empty English text and non-empty Russian text is posted to the endpoint, and the
 * result is written to the message_en column of the messages table. A failed request is logged,
 * and the loop moves on to the next key.
 */
package net.drasavel.bungee.service.message.messagetranslator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.SQL;
import net.drasavel.core.service.message.DefaultMessageService;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageTranslatorService extends ConfigurableService {
    private static final Logger log = Logger.getLogger(MessageTranslatorService.class.getName());
    /**
     * Default endpoint; on each startup or reload it is replaced by the config key
     * translator-api-url, with this value passed as the fallback.
     */
    String TRANSLATOR_API_URL = "https://libretranslate.com/translate";

    @Autowired
    private DefaultMessageService messageService;

    @Override
    public String getConfigName() {
        return "message-translator";
    }

    @Override
    public void afterConfigReload() {
        // Re-running startup re-reads the endpoint and scans all messages again for missing
        // English text.
        onEnable();
    }

    @PostConstruct
    public void onEnable() {
        // адрес сервера перевода - настройка
        TRANSLATOR_API_URL = getConfig().getOrSet("translator-api-url", TRANSLATOR_API_URL);
        // Fill in missing English texts by translating the Russian ones
        messageService.getMessages().forEach((key, langMessage) -> {
            if ((langMessage.getMessage().get(Lang.EN) == null || langMessage.getMessage().get(Lang.EN).isEmpty())
                    && langMessage.getMessage().get(Lang.RU) != null && !langMessage.getMessage().get(Lang.RU).isEmpty()) {
                try {
                    String englishText = getTranslate(langMessage.getMessage().get(Lang.RU));
                    log.info("Перевели сообщение `" + key + "`: " + englishText);
                    // The translated text and the key are bound as parameters, not concatenated
                    // into the statement; the row is matched by its key column.
                    SQL.getJooq().execute("UPDATE " + "messages" + " SET `message_en`=? WHERE `key`=?",
                            englishText, key);
                } catch (IOException e) {
                    log.warning("Не получилось перевести сообщение: "+langMessage.getMessage().get(Lang.RU) + " " + e);
                }
            }
        });
    }

    /**
     * Waits at most 15 seconds to connect and 15 seconds to read. Network failures and HTTP error
     * statuses reach the caller as IOException, and the caller logs them and skips the message.
     */
    private String getTranslate(String text) throws IOException {
        log.info("Перевожу сообщение: " + text);
        URL url = new URL(TRANSLATOR_API_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // параметры запроса передаются формой в теле, ответ - JSON в теле
        String form = "q=" + URLEncoder.encode(text.replaceAll("&.", ""), StandardCharsets.UTF_8)
                + "&source=ru&target=en&format=text";
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return TranslateResponse.fromJSON(IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8)).getTranslatedText();
    }
}
