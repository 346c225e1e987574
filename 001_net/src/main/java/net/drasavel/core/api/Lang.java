/*
 * Supported languages, each with a lowercase name. forName matches case-insensitively and returns
 * null for null or unknown input. indexOf maps a declaration position to its constant.
 */
package net.drasavel.core.api;

import java.util.Arrays;
import java.util.List;

public enum Lang {
    RU,
    EN;

    private final String name = name().toLowerCase();

    private static final List<Lang> values;

    static {
        // Built once so indexOf and getValues avoid copying values() on each call; Arrays.asList
        // is fixed-size, so add or remove on it throws.
        values = Arrays.asList(values());
    }

    public static Lang forName(String langName) {
        if (langName == null) {
            return null;
        }
        langName = langName.toLowerCase();
        for (Lang lang : values()) {
            if (lang.getName().equals(langName)) {
                return lang;
            }
        }
        return null;
    }

    public static Lang indexOf(int index) {
        // Index follows declaration order, e.g. 0 is RU and 1 is EN; any other index throws
        // IndexOutOfBoundsException.
        return values.get(index);
    }

    public String getName() {
        return name;
    }

    public static List<Lang> getValues() {
        return values;
    }
}
