package net.drasavel.core.api;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Позволяет построить сообщение на разных языках с разными подстановками текста
 */
public class Message {

    /**
     * Static holder filled by setMessageService; every static lookup throws IllegalStateException
     * until then.
     */
    private static MessageService messageService;

    private final String key;

    /**
     * 'replaced' - 'replacing'. 'replacing' может быть null, тогда 'replaced' заменяется пустой строкой
     */
    private final Map<String, Function<Lang, String>> replace;

    /**
     * Получить сервис сообщений, если тот еще не загружен, выброс ошибки
     */
    private static MessageService messageService() {
        if (messageService == null) {
            throw new IllegalStateException(
                    "Сервис MessageService еще не инициализирован. Вы используете аннотацию InitBeforeAll? Тогда сделайте " +
                            "свой сервис зависимым от MessageService через @DependOn, чтобы он загрузился после MessageService."
            );
        }
        return messageService;
    }

    /**
     * Получить перевод по ключу на указанном языке с подстановками
     * Подстановки указываются в формате {@code target, replacement, target, replacement, ... }
     *
     * @param key локализационный ключ
     * @param lang язык, на котором нужно получить перевод
     * @param replace подстановки
     * @return полученный перевод
     * @throws IllegalStateException если нет MessageService - класс был загружен рано
     */
    public static String getTranslation(String key, Lang lang, String... replace) {
        return getTranslationOrDefault(key, lang, null, replace);
    }

    /**
     * Получить перевод по ключу на указанном языке с подстановками
     * Подстановки указываются в формате {@code target, replacement, target, replacement, ... }
     *
     * @param key локализационный ключ
     * @param lang язык, на котором нужно получить перевод
     * @param defaultValue значение по умолчанию
     * @param replace подстановки
     * @return полученный перевод или defaultValue, если такого ключа нет
     * @throws IllegalStateException если нет MessageService - класс был загружен рано
     */
    public static String getTranslationOrDefault(String key, Lang lang, @Nullable String defaultValue, String... replace) {
        String translation = messageService().getTranslationOrDefault(key, lang, defaultValue);
        // Pairs are read as target, replacement, and a trailing odd element is ignored. E.g.
        // ("{n}", "5") turns "Hi {n}" into "Hi 5".
        for (int i = 0; i < replace.length - 1; i += 2) {
            translation = StringUtils.replace(translation, replace[i], replace[i + 1]);
        }
        return translation;
    }

    /**
     * Проверяет, существует ли такой ключ перевода
     * @throws IllegalStateException если нет MessageService - класс был загружен рано
     */
    public static boolean containsKey(String key) {
        return messageService().containsKey(key);
    }

    /**
     * Строит на всех языках переводы
     *
     * @see #getTranslation(String, Lang, String...)
     */
    public static Map<Lang, String> getAllTranslations(String key, String... replace) {
        return getAllTranslationsOrDefault(key, null, replace);
    }

    /**
     * Строит на всех языках переводы
     *
     * @see #getTranslationOrDefault(String, Lang, String, String...)
     */
    public static Map<Lang, String> getAllTranslationsOrDefault(String key, String defaultValue, String... replace) {
        // EnumMap, so entries iterate in Lang declaration order.
        Map<Lang, String> message = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.getValues()) {
            message.put(lang, getTranslationOrDefault(key, lang, defaultValue, replace));
        }
        return message;
    }

    public static String executeMBL(String mbl, Lang lang) {
        return messageService().executeMBL(mbl, lang);
    }

    /**
     * E.g. ("hi", null, "{n}", "5") gives "key:hi replace:{n},5"; the default part is left out
     * when it is null.
     */
    public static String generateMBL(String key, String defaultValue, String... replace) {
        StringBuilder builder = new StringBuilder();
        builder.append("key:").append(key);
        if (defaultValue != null) {
            builder.append(" default:").append(defaultValue);
        }
        if (replace.length > 0) {
            builder.append(" replace:");
            for (int i = 0; i < replace.length; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(replace[i]);
            }
        }
        return builder.toString();
    }

    public Message(String key, String... replace) {
        this.key = key;
        // LinkedHashMap keeps insertion order, so replacements apply in the order added, and a
        // later target can match text an earlier one inserted.
        this.replace = new LinkedHashMap<>();
        // Needs an even count: an odd count throws ArrayIndexOutOfBoundsException. A repeated
        // target keeps its last value, which is the same in every language.
        for (int i = 0; i < replace.length; i += 2) {
            String replacement = replace[i + 1];
            this.replace.put(replace[i], (lang) -> replacement);
        }
    }

    public Message replace(String target, String replacement) {
        replace.put(target, lang -> replacement);
        return this;
    }

    /**
     * A null message is stored as a null function, which translation turns into an empty string.
     */
    public Message replace(String target, @Nullable Message replacement) {
        replace.put(target, replacement != null ? replacement::translate : null);
        return this;
    }

    public Message replace(String target, Function<Lang, String> replacement) {
        replace.put(target, replacement);
        return this;
    }

    /**
     * Создать сообщение
     * @param lang язык
     * @return полученное сообщение
     */
    public String translate(Lang lang) {
        // Each replacement applies to the previous result; AtomicReference only serves as a
        // mutable holder inside the lambda.
        AtomicReference<String> message = new AtomicReference<>(getTranslation(key, lang));
        replace.forEach((target, replacement) ->
                message.set(StringUtils.replace(message.get(), target, replacement != null ? replacement.apply(lang) : "")));
        return message.get();
    }

    /**
     * Создать цепочку сообщений для всех языков сразу
     *
     * @see #translate(Lang)
     */
    public Map<Lang, String> translateAll() {
        // Same steps as translate for each language, so nested Message replacements are translated
        // into that same language.
        Map<Lang, String> message = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.getValues()) {
            AtomicReference<String> translation = new AtomicReference<>(getTranslation(key, lang));
            replace.forEach((target, replacement) ->
                    translation.set(StringUtils.replace(translation.get(), target, replacement != null ? replacement.apply(lang) : ""))
            );
            message.put(lang, translation.get());
        }
        return message;
    }

    @Override
    public String toString() {
        return "Message(" +
                "key=" + getKey() +
                ", replace=" + replace +
                ')';
    }

    public String getKey() {
        return key;
    }

    /**
     * Must run before any static lookup in this class.
     */
    public static void setMessageService(MessageService messageService) {
        Message.messageService = messageService;
    }
}
