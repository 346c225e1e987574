/*
 * Converts between duration strings and milliseconds. parseTime reads number-letter pairs through
 * the TIME_VALUE table, which accepts both Latin and Cyrillic unit letters. display walks the
 * parallel UNITS, RU and EN arrays from days down to milliseconds and prints only the units the
 * caller enables. displaySecond, displayHour and leftTime are presets over display.
 */
package net.drasavel.bungee.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.drasavel.core.api.Lang;

/**
 * Разбор и вывод промежутков времени
 */
public final class TimeUtils {

    private static final List<Character> NUMBERS = Collections.unmodifiableList(
            Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9'));

    /**
     * Буква единицы времени и её длительность в миллисекундах
     */
    private static final Map<Character, Long> TIME_VALUE;

    static {
        // A LinkedHashMap keeps insertion order for anyone iterating getTimeValue. Here y is a
        // flat 365 days and w is 7 days.
        Map<Character, Long> map = new LinkedHashMap<>();
        map.put('s', TimeUnit.SECONDS.toMillis(1));
        map.put('m', TimeUnit.MINUTES.toMillis(1));
        map.put('h', TimeUnit.HOURS.toMillis(1));
        map.put('d', TimeUnit.DAYS.toMillis(1));
        map.put('w', TimeUnit.DAYS.toMillis(7));
        map.put('y', TimeUnit.DAYS.toMillis(365));
        // русские буквы, как в подсказках команд наказаний и /bpex ("7д", "10м")
        map.put('с', TimeUnit.SECONDS.toMillis(1));
        map.put('м', TimeUnit.MINUTES.toMillis(1));
        map.put('ч', TimeUnit.HOURS.toMillis(1));
        map.put('д', TimeUnit.DAYS.toMillis(1));
        TIME_VALUE = Collections.unmodifiableMap(map);
    }

    private static final String[] RU = {"дн.", "ч.", "мин.", "сек.", "мс."};
    private static final String[] EN = {"d.", "h.", "min.", "sec.", "ms."};
    private static final long[] UNITS = {TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1), 1};

    public static List<Character> getNumbers() {
        return NUMBERS;
    }

    public static Map<Character, Long> getTimeValue() {
        return TIME_VALUE;
    }

    /**
     * Разбирает время вида 1d12h30m
     *
     * @return миллисекунды или 0, если строка не время
     */
    public static long parseTime(String data) {
        // Digits collect in value until a unit letter multiplies them and adds the product. For
        // example, '1d12h' gives 86400000 + 12*3600000 = 129600000. An unknown letter, a letter
        // with no digits before it, or trailing digits with no unit all return 0.
        long time = 0;
        StringBuilder value = new StringBuilder();
        // Lower-casing lets 'D' and 'H' match, and it also folds Cyrillic capitals onto the
        // lower-case keys.
        for (char c : data.toLowerCase().toCharArray()) {
            if (NUMBERS.contains(c)) {
                value.append(c);
                continue;
            }
            Long unit = TIME_VALUE.get(c);
            if (unit == null || value.length() == 0) {
                return 0;
            }
            // Long.parseLong throws NumberFormatException for a digit run beyond the long range.
            time += unit * Long.parseLong(value.toString());
            value.setLength(0);
        }
        return value.length() == 0 ? time : 0;
    }

    /**
     * Выводит промежуток времени с выбранными единицами
     *
     * @param millis промежуток в миллисекундах, знак не учитывается
     */
    public static String display(long millis, Lang lang, boolean days, boolean hours, boolean minutes, boolean seconds, boolean ms) {
        // Each enabled unit takes as many whole units as fit and passes the remainder down. With
        // only hours and minutes enabled, 5400000 ms gives '1 h. 30 min.', and any leftover
        // seconds are dropped.
        boolean[] use = {days, hours, minutes, seconds, ms};
        String[] names = lang == Lang.RU ? RU : EN;
        // The sign is discarded, so a moment already past prints the same as one still ahead.
        long left = Math.abs(millis);
        StringBuilder builder = new StringBuilder();
        int smallest = -1;
        for (int i = 0; i < UNITS.length; i++) {
            if (!use[i]) {
                continue;
            }
            smallest = i;
            long value = left / UNITS[i];
            left -= value * UNITS[i];
            if (value > 0) {
                builder.append(builder.length() == 0 ? "" : " ").append(value).append(' ').append(names[i]);
            }
        }
        // When every enabled unit comes out zero, a single 0 is printed with the smallest enabled
        // unit, so 500 ms with only seconds enabled gives '0 sec.'. With no units enabled the
        // result is empty.
        if (builder.length() == 0 && smallest >= 0) {
            builder.append(0).append(' ').append(names[smallest]);
        }
        return builder.toString();
    }

    public static String displaySecond(long seconds, Lang lang) {
        return display(TimeUnit.SECONDS.toMillis(seconds), lang, true, true, true, true, false);
    }

    public static String displayHour(long seconds, Lang lang) {
        return display(TimeUnit.SECONDS.toMillis(seconds), lang, false, true, true, false, false);
    }

    /**
     * Сколько осталось до момента
     *
     * @param epochSecond момент в секундах от начала эпохи
     */
    public static String leftTime(long epochSecond, boolean days, boolean hours, boolean minutes, boolean seconds, boolean ms) {
        return display(TimeUnit.SECONDS.toMillis(epochSecond) - System.currentTimeMillis(), Lang.RU, days, hours, minutes, seconds, ms);
    }

    private TimeUtils() {
        throw new UnsupportedOperationException();
    }
}
