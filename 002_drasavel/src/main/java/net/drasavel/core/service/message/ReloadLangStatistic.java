/*
 * Builds per-language statistics for a reload of translated messages by comparing the old and new
 * key-to-message maps. generateReloadLangStatistics first seeds one empty statistic per Lang.
 * calculateTranslatePercent then fills coverage from the new map alone, and calculateChanged
 * tallies added, removed and modified translations across both maps. Both helpers write into the
 * same EnumMap, so every language must be seeded first or result.get would return null.
 */
package net.drasavel.core.service.message;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import lombok.Data;

import net.drasavel.core.api.Lang;

import org.apache.commons.lang3.StringUtils;

@Data
public class ReloadLangStatistic {
    private static final Logger log = Logger.getLogger(ReloadLangStatistic.class.getName());

    /**
     * Share of new message keys that have a non-blank translation in this language, from 0 to 100.
     */
    private double translatePercent;
    private int removed;
    private int added;
    private int modified;

    public static Map<Lang, ReloadLangStatistic> generateReloadLangStatistics(Map<String, LangMessage> messages, Map<String, LangMessage> newMessages) {
        Map<Lang, ReloadLangStatistic> result = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.getValues()) {
            result.put(lang, new ReloadLangStatistic());
        }
        calculateTranslatePercent(newMessages, result);
        calculateChanged(messages, newMessages, result);
        return result;
    }

    private static void calculateChanged(Map<String, LangMessage> messages, Map<String, LangMessage> newMessages, Map<Lang, ReloadLangStatistic> result) {
        // Union of old and new keys, so keys that exist in only one version are still compared.
        Set<String> keys = new HashSet<>();
        keys.addAll(messages.keySet());
        keys.addAll(newMessages.keySet());

        // A key missing from one side is compared against this message, which has no translations,
        // so its translations count as added or removed.
        LangMessage empty = new LangMessage();

        for (String key : keys) {
            LangMessage message = messages.get(key);
            LangMessage newMessage = newMessages.get(key);
            if (message == null) {
                message = empty;
            }

            if (newMessage == null) {
                newMessage = empty;
            }

            for (Lang lang : Lang.getValues()) {
                ReloadLangStatistic statistic = result.get(lang);

                String translate = message.getMessage().get(lang);
                String newTranslate = newMessage.getMessage().get(lang);

                // Blank covers null and whitespace-only text, so changing "Hi" to "  " counts as
                // removed.
                boolean blank = StringUtils.isBlank(translate);
                boolean newBlank = StringUtils.isBlank(newTranslate);
                if (blank && newBlank) {
                    // Перевода нет ни в старой, ни в новой версии
                    continue;
                }

                if (blank) {
                    statistic.added++;
                } else if (newBlank) {
                    statistic.removed++;
                } else if (!translate.equals(newTranslate)) {
                    statistic.modified++;
                }
            }
        }
    }

    private static void calculateTranslatePercent(Map<String, LangMessage> newMessages, Map<Lang, ReloadLangStatistic> result) {
        Object2IntOpenHashMap<Lang> counter = new Object2IntOpenHashMap<>();
        counter.defaultReturnValue(0);

        // Dividing by at least 1 gives 0% rather than NaN when the new map is empty.
        int max = Math.max(1, newMessages.size());

        newMessages.forEach((key, langMessage) -> {
            langMessage.getMessage().forEach((language, message) -> {
                if (StringUtils.isNotBlank(message)) {
                    // Если перевода нет то не учитываем
                    counter.addTo(language, 1);
                }
            });

        });

        for (Lang lang : Lang.getValues()) {
            // Example: 40 keys with 30 non-blank translations for a language gives 30 / 40 * 100 =
            // 75.0.
            double translatePercent = (double) counter.getInt(lang) / max * 100d;
            log.info("Язык " + lang + " переведен на " + translatePercent + "%");

            result.get(lang).setTranslatePercent(translatePercent);
        }
    }
}
