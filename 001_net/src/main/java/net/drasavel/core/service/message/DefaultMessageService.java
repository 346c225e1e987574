/*
 * Serves message texts by key from an in-memory cache of the `messages` table, keyed by lowercased
 * key and holding a text per language. The cache is filled at startup and after config reload.
 * reload() does the same on the shared async pool, first upserting local language files unless
 * asked for remote data, then swapping the whole map and handing per-language differences to the
 * callback. Usage counts gather in memory and are flushed by saveUses every minute and on
 * shutdown.
 */
package net.drasavel.core.service.message;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.MessageService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.YamlConfig;
import net.drasavel.core.service.sql.DefaultSQLService;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Переводы сообщений по ключу из таблицы `messages` (колонки `message` - русский, `message_en` - английский).
 * Если перевода на язык нет, берется русский, затем значение по умолчанию, затем текст о том, что ключ не найден.
 * Использования ключей считаются в таблице `message_uses`.
 */
@InitBeforeAll
@Service
public class DefaultMessageService extends ConfigurableService implements MessageService {
    private static final Logger log = Logger.getLogger(DefaultMessageService.class.getName());
    /**
     * Only these two languages have columns; both SQL builders take column names from this fixed
     * map alone.
     */
    private static final Map<Lang, String> COLUMNS = Collections.unmodifiableMap(new HashMap<Lang, String>() {{
        put(Lang.RU, "message");
        put(Lang.EN, "message_en");
    }});

    // сервис sql должен подняться раньше
    @Autowired
    private DefaultSQLService sqlService;

    /**
     * executeMBL is passed on to this interpreter, which is built with this service.
     */
    private final MBLInterpreter interpreter = new DefaultMBLInterpreter(this);
    /**
     * Volatile and only ever swapped whole, so readers see the old or the new map without locking.
     */
    private volatile Map<String, LangMessage> messages = Collections.emptyMap();
    /**
     * Counters are incremented from any thread without locks; saveUses drains them with
     * getAndSet(0).
     */
    private final Map<String, AtomicInteger> uses = new ConcurrentHashMap<>();
    private volatile boolean uploadWeblate;

    @Override
    public String getConfigName() {
        return "message";
    }

    @PostConstruct
    public void init() {
        // setDescription writes the config only when this text differs from the stored one.
        getConfig().setDescription("local-folder - папка с файлами <язык>.yml (ключ: сообщение), которые /bmessage reload -local загружает в базу");
        // The cache is filled before the service is passed to Message.setMessageService.
        messages = loadMessages();
        Message.setMessageService(this);
        // First flush one minute after start, then every minute; a failing flush is logged and the
        // next still runs.
        AsyncScheduler.timer(this::saveUses, 1, 1, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void onDisable() {
        // Flushes counts gathered since the last timer run.
        saveUses();
    }

    @Override
    public void afterConfigReload() {
        messages = loadMessages();
    }

    /**
     * Перезагружает сообщения асинхронно
     *
     * @param fromWeblate обновить сообщения с weblate, иначе загрузить в базу локальные файлы
     * @param upload      отправить исходные сообщения на weblate
     * @param callback    получает изменения по каждому языку
     */
    public void reload(boolean fromWeblate, boolean upload, Consumer<Map<Lang, ReloadLangStatistic>> callback) {
        AsyncScheduler.run(() -> {
            // The remote flags only log a warning; there is no remote step.
            if (fromWeblate || upload) {
                log.warning("Сервер weblate не настроен, сообщения берутся только из базы");
            }
            // Local files go into the table first, so the reload below already reads them.
            if (!fromWeblate) {
                importLocalFiles();
            }
            Map<String, LangMessage> newMessages = loadMessages();
            // Differences are measured against the old map before it is replaced.
            Map<Lang, ReloadLangStatistic> statistics = ReloadLangStatistic.generateReloadLangStatistics(messages, newMessages);
            messages = newMessages;
            // The callback runs on the async pool thread, not on the caller's thread.
            callback.accept(statistics);
        });
    }

    private void importLocalFiles() {
        // The folder comes from "local-folder" (default "message") under the plugin directory;
        // English texts, for example, are read from <folder>/en.yml.
        File folder = new File(getPlatform().getPluginDirectory(), getConfig().getOrSet("local-folder", "message"));
        for (Lang lang : Lang.getValues()) {
            File file = new File(folder, lang.getName() + ".yml");
            if (!file.exists()) {
                continue;
            }
            YamlConfig messagesFile = new YamlConfig(file);
            // Each key is upserted into only this language's column, so for a row that already has
            // Russian text, en.yml changes message_en alone.
            for (String key : messagesFile.getKeys()) {
                String column = COLUMNS.get(lang);
                SQL.getJooq().execute("INSERT INTO `messages`(`key`, `" + column + "`) VALUES (?, ?) " +
                        "ON DUPLICATE KEY UPDATE `" + column + "`=VALUES(`" + column + "`)", key, messagesFile.getStringColor(key));
            }
            log.info("Загружены сообщения из " + file);
        }
    }

    private Map<String, LangMessage> loadMessages() {
        Map<String, LangMessage> result = new HashMap<>();
        // Keys are lowercased so that lookups ignore case; rows differing only in case overwrite
        // each other. Blank texts are skipped so the language falls back, a literal "\n" becomes a
        // newline and every '&' becomes '§'.
        for (Record record : SQL.getJooq().fetch("SELECT * FROM `messages`")) {
            LangMessage message = new LangMessage();
            COLUMNS.forEach((lang, column) -> {
                String text = record.get(column, String.class);
                if (StringUtils.isNotBlank(text)) {
                    message.getMessage().put(lang, text.replace("\\n", "\n").replace('&', '§'));
                }
            });
            result.put(record.get("key", String.class).toLowerCase(), message);
        }
        log.info("Загружено сообщений: " + result.size());
        return result;
    }

    private void saveUses() {
        uses.forEach((key, count) -> {
            // Keys stay in the map at zero and are skipped; the upsert adds to the stored count.
            int value = count.getAndSet(0);
            if (value > 0) {
                SQL.getJooq().execute("INSERT INTO `message_uses`(`key`, `count`) VALUES (?, ?) " +
                        "ON DUPLICATE KEY UPDATE `count`=`count`+VALUES(`count`)", key, value);
            }
        });
    }

    @Override
    public String getTranslationOrDefault(String key, Lang lang, @Nullable String defaultValue) {
        String fixedKey = key.toLowerCase();
        // Counted even when the key is missing.
        uses.computeIfAbsent(fixedKey, k -> new AtomicInteger()).incrementAndGet();
        LangMessage message = messages.get(fixedKey);
        if (message != null) {
            String translation = message.getMessage().get(lang);
            if (translation == null) {
                translation = message.getMessage().get(Lang.RU);
            }
            if (translation != null) {
                return translation;
            }
        }
        // The not-found text shows the key as given, not lowercased.
        return defaultValue != null ? defaultValue : "Message '" + key + "' not found";
    }

    @Override
    public boolean containsKey(String key) {
        return messages.containsKey(key.toLowerCase());
    }

    @Override
    public String executeMBL(String mbl, Lang lang) {
        return interpreter.executeMBL(mbl, lang);
    }

    public Map<String, LangMessage> getMessages() {
        return messages;
    }

    public void setUploadWeblate(boolean uploadWeblate) {
        this.uploadWeblate = uploadWeblate;
    }
}
