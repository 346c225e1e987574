/*
 * Computes per-language statistics when messages are reloaded. For each language it records the
 * share of non-blank messages in the new set and counts keys added, removed or modified against
 * the old set. generateReloadLangStatistics creates an entry for every language first, so both
 * calculations can fill it without null checks.
 */
package net.drasavel.core.service.message;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import net.drasavel.core.api.Lang;

import org.apache.commons.lang3.StringUtils;

@Data
public class ReloadLangStatistic {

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

    /**
     * Keys from both maps are checked, and a key missing on one side counts as blank there. Per
     * language, blank to non-blank counts as added and non-blank to blank as removed; two
     * differing non-blank texts count as modified. Whitespace-only text counts as blank.
     */
    private static void calculateChanged(Map<String, LangMessage> messages, Map<String, LangMessage> newMessages, Map<Lang, ReloadLangStatistic> result) {
        Set<String> keys = new HashSet<>();
        keys.addAll(messages.keySet());
        keys.addAll(newMessages.keySet());
        LangMessage empty = new LangMessage();
        for (String key : keys) {
            LangMessage message = messages.get(key);
            LangMessage newMessage = newMessages.get(key);
            if (message == null) message = empty;
            if (newMessage == null) newMessage = empty;
            for (Lang lang : Lang.getValues()) {
                ReloadLangStatistic statistic = result.get(lang);
                String translate = message.getMessage().get(lang);
                String newTranslate = newMessage.getMessage().get(lang);
                boolean blank = StringUtils.isBlank(translate);
                boolean newBlank = StringUtils.isBlank(newTranslate);
                if (blank && newBlank) {
                    continue;
                }
                if (blank) {
                    statistic.added++;
                    continue;
                }
                if (newBlank) {
                    statistic.removed++;
                    continue;
                }
                if (!translate.equals(newTranslate)) {
                    statistic.modified++;
                }
            }
        }
    }

    // Процент считается относительно самого заполненного языка
    private static void calculateTranslatePercent(Map<String, LangMessage> newMessages, Map<Lang, ReloadLangStatistic> result) {
        Object2IntOpenHashMap<Lang> counter = new Object2IntOpenHashMap<>();
        counter.defaultReturnValue(0);
        newMessages.forEach((key, langMessage) -> langMessage.getMessage().forEach((lang, message) -> {
            if (StringUtils.isNotBlank(message)) {
                counter.addTo(lang, 1);
            }
        }));
        // max starts at 1, so an empty set divides by 1 and every language gets 0. For example,
        // languages with 200 and 150 non-blank messages get 1.0 and 0.75.
        int max = 1;
        for (Lang lang : Lang.getValues()) {
            max = Math.max(max, counter.getInt(lang));
        }
        for (Lang lang : Lang.getValues()) {
            result.get(lang).setTranslatePercent((double) counter.getInt(lang) / (double) max);
        }
    }
}
