/*
 * Translation access in players' languages. Static methods look keys up through the MessageService
 * installed by setMessageService and apply placeholder replacements. Message instances carry a key
 * plus ordered replacements that are resolved per language when translated. A replacement may be a
 * fixed string, a function of the language or another Message, which lets messages nest. Every
 * lookup goes through messageService(), so the service must be set before any translation call.
 */
package net.drasavel.core.api;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import lombok.Getter;
import lombok.ToString;
import net.drasavel.core.service.message.Style;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * @see MessageService
 */
@ToString
public class Message {
    private static MessageService messageService;

    public static String getTranslation(String key, Lang lang, String... replace) {
        return getTranslationOrDefault(key, lang, null, replace);
    }

    /**
     * The style's replace targets are substituted only after the pairwise replacements, so style
     * markers brought in by replacement values are swapped too.
     */
    public static String getTranslation(String key, Lang lang, Style style, String... replace) {
        String result = getTranslationOrDefault(key, lang, null, replace);
        for (String replaced : style.getReplaces().keySet()) {
            result = StringUtils.replace(result, replaced, style.getReplaces().get(replaced));
        }

        return result;
    }

    /**
     * The replace array holds target, replacement pairs, applied in order: ("{p}", "Bob", "{n}",
     * "3") turns "{p} has {n}" into "Bob has 3". An odd trailing element has no partner and is
     * ignored.
     */
    public static String getTranslationOrDefault(String key, Lang lang, @Nullable String defaultValue, String... replace) {
        String translation = messageService().getTranslationOrDefault(key, lang, defaultValue);
        for (int i = 0; i < replace.length - 1; i += 2) {
            translation = StringUtils.replace(translation, replace[i], replace[i + 1]);
        }
        return translation;
    }

    public static boolean containsKey(String key) {
        return messageService().containsKey(key);
    }

    public static Map<Lang, String> getAllTranslations(String key, String... replace) {
        return getAllTranslationsOrDefault(key, null, replace);
    }

    /**
     * Returns one entry for each Lang.getValues() value, each translated with the same default and
     * replacements; the EnumMap keeps them in enum order.
     */
    public static Map<Lang, String> getAllTranslationsOrDefault(String key, String defaultValue, String... replace) {
        Map<Lang, String> message = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.getValues())
            message.put(lang, getTranslationOrDefault(key, lang, defaultValue, replace));

        return message;
    }

    public static String executeMBL(String mbl, Lang lang) {
        return messageService().executeMBL(mbl, lang);
    }

    /**
     * Создает MBL-строку
     *
     * @return MBL-строку
     */
    public static String generateMBL(String key, String defaultValue, String... replace) {
        // Example: generateMBL("greet", "Hi", "{p}", "Bob") gives "key:greet default:Hi
        // replace:{p},Bob". A null default drops the default part, and no replacements drops the
        // replace part. Replacement values are joined by commas without escaping.
        StringBuilder builder = new StringBuilder();
        builder.append("key:")
                .append(key);

        if (defaultValue != null)
            builder
                    .append(" default:")
                    .append(defaultValue);

        if (replace.length > 0) {
            builder.append(" replace:");

            for (int i = 0; i < replace.length; i++) {
                if (i > 0)
                    builder.append(",");

                builder.append(replace[i]);
            }
        }
        return builder.toString();
    }

    @Getter
    private final String key;
    /**
     * Replacements are kept in insertion order, which is the order translate applies them. Putting
     * an existing target again swaps its value but keeps its original position.
     */
    private final Map<String, Function<Lang, String>> replace = new LinkedHashMap<>();

    /**
     * Reads replace as target, replacement pairs and needs an even length, since each target reads
     * the element after it.
     */
    public Message(String key, String... replace) {
        this.key = key;
        for (int i = 0; i < replace.length; i += 2) {
            String replacement = replace[i + 1];
            this.replace.put(replace[i], lang -> replacement);
        }
    }

    public Message replace(String target, String replacement) {
        replace.put(target, lang -> 
                replacement);

        return this;
    }

    /**
     * A null Message is stored as null, which translate turns into an empty string, removing the
     * target. Otherwise the nested message is translated at translate time, in the same language
     * as the outer one.
     */
    public Message replace(String target, Message replacement) {
        replace.put(target, replacement != null ?
                replacement::translate :
                null);

        return this;
    }

    /**
     * The function receives the language being translated, so the value can differ per language.
     */
    public Message replace(String target, Function<Lang, String> replacement) {
        replace.put(target, replacement);
        return this;
    }

    /**
     * Starts from the key's translation and applies each stored replacement in order. The
     * AtomicReference only serves as a mutable holder the lambda can update. Text produced by one
     * replacement can be matched by a later target.
     */
    public String translate(Lang lang) {
        AtomicReference<String> message = new AtomicReference<>(getTranslation(this.key, lang));
        replace.forEach((target, replacement) -> {
            message.set(StringUtils.replace(message.get(), target, replacement != null ? replacement.apply(lang) : ""));
        });

        return message.get();
    }

    /**
     * Repeats the translate steps for every Lang value and collects the results into an EnumMap.
     */
    public Map<Lang, String> translateAll() {
        Map<Lang, String> message = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.getValues()) {
            AtomicReference<String> translation = new AtomicReference<>(getTranslation(this.key, lang));
            replace.forEach((target, replacement) -> {
                translation.set(StringUtils.replace(translation.get(), target, replacement != null ? replacement.apply(lang) : ""));
            });

            message.put(lang, translation.get());
        }

        return message;
    }

    /**
     * Throws IllegalStateException until setMessageService has run, so callers fail here rather
     * than with a NullPointerException.
     */
    private static MessageService messageService() {
        if (messageService == null) {
            throw new IllegalStateException("Сервис MessageService еще не инициализирован. Вы используете аннотацию InitBeforeAll? Тогда сделайте свой сервис зависимым от MessageService через @DependOn, чтобы он загрузился после MessageService.");
        }

        return messageService;
    }

    public static void setMessageService(MessageService messageService) {
        Message.messageService = messageService;
    }
}
