/*
 * Path-keyed configuration store. Implementations supply get, set, save, reload and the raw map,
 * and the default methods layer typed reads and write-through defaults on top. A path counts as
 * present only when its value is non-null. The getOrSet-style helpers store the default and save
 * immediately when the path is absent, so a first read can write the file.
 */
package net.drasavel.core.api;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface Config {

    Object get(String path);

    void set(String path, Object value);

    default boolean contains(String path) {
        // A path holding null is treated as absent, so getOrSet and setIfNotExist would write over
        // it.
        return get(path) != null;
    }

    void setDefault(String path, Object value);

    void setDescription(String description);

    /**
     * Возвращает описание, если у конфига оно есть, или пустую строку
     *
     * @return строка, не null
     */
    @NotNull String getDescription();

    Map<String, Object> getMap();

    File getFile();

    void save();

    void reload();

    default <T> T getOrSet(String path, T defaultValue) {
        if (!contains(path)) {
            setAndSave(path, defaultValue);
            return defaultValue;
        }
        // Unchecked cast: a stored value of another type fails only where the caller uses it as T,
        // not here.
        return (T) get(path);
    }

    default void setAndSave(String path, Object value) {
        set(path, value);
        save();
    }

    default Number getOrSetNumber(String path, Number def) {
        if (!contains(path)) {
            setAndSave(path, def);
            return def;
        }
        // Throws ClassCastException when the stored value is not a Number, e.g. text in quotes.
        return getNumber(path);
    }

    default Number getNumber(String path) {
        return (Number) get(path);
    }

    default int getInt(String path) {
        // A missing path makes getNumber return null, so these primitive getters throw
        // NullPointerException; values are narrowed, e.g. 2.9 gives 2.
        return getNumber(path).intValue();
    }

    default float getFloat(String path) {
        return getNumber(path).floatValue();
    }

    default double getDouble(String path) {
        return getNumber(path).doubleValue();
    }

    default boolean getBoolean(String path) {
        // Unboxing cast: a missing path throws NullPointerException and a non-Boolean value throws
        // ClassCastException.
        return (boolean) get(path);
    }

    default String getString(String path) {
        Object o = get(path);
        return o == null ? null : o.toString();
    }

    default String getStringColor(String path) {
        String line = getString(path);
        if (line == null) {
            return null;
        }
        // Ampersands become section signs and a literal backslash followed by n becomes a line
        // break, e.g. &aHi\nthere gives §aHi, a break, then there.
        line = StringUtils.replace(line, "&", "§");
        line = StringUtils.replace(line, "\\n", "\n");
        return line;
    }

    default void setIfNotExist(String path, Object value) {
        if (!contains(path)) {
            setAndSave(path, value);
        }
    }

    default List<Object> getList(String path) {
        Object value = get(path);
        // A single scalar is wrapped in a one-element list and a missing path gives an empty list,
        // so callers never receive null.
        if (value instanceof List) {
            return (List) value;
        }
        if (value == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value);
    }

    default List<String> getStringList(String path) {
        List<Object> list = getList(path);
        // Each element goes through String.valueOf, so a null element becomes the text "null".
        return list == null ? Collections.emptyList() : list.stream().map(String::valueOf).collect(Collectors.toList());
    }

    default List<Integer> getIntegerList(String path) {
        List<String> list = getStringList(path);
        // Integer.parseInt throws NumberFormatException on any entry that is not a plain integer,
        // e.g. "1.5".
        return list == null ? Collections.emptyList() : list.stream().map(Integer::parseInt).collect(Collectors.toList());
    }

    default Set<String> getKeys(String path) {
        Map<String, Object> map = (Map<String, Object>) get(path);
        // Returns a copy of the section's keys in its iteration order; a non-map value throws
        // ClassCastException.
        return map == null ? Collections.emptySet() : new LinkedHashSet<>(map.keySet());
    }

    default Set<String> getKeys() {
        // Unlike getKeys(path), no copy is made here; the key set of getMap is returned as is.
        return getMap().keySet();
    }
}
