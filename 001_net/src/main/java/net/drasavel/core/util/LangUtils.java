/*
 * Stores each language's alphabet as a char array, lower case then upper case, with ё for Russian.
 * getLetters hands out the stored array itself and gives null for a language without an entry.
 */
package net.drasavel.core.util;

import java.util.EnumMap;
import java.util.Map;

import net.drasavel.core.api.Lang;

public final class LangUtils {

    private static final Map<Lang, char[]> LETTERS = new EnumMap<>(Lang.class);

    static {
        LETTERS.put(Lang.RU, "абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".toCharArray());
        LETTERS.put(Lang.EN, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray());
    }

    /**
     * Буквы алфавита языка
     */
    public static char[] getLetters(Lang lang) {
        return LETTERS.get(lang);
    }

    private LangUtils() {
        throw new UnsupportedOperationException();
    }
}
