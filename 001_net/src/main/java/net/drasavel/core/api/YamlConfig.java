/*
 * Keeps a config as nested insertion-ordered maps read from and written to one UTF-8 YAML file.
 * Dotted paths walk the maps: get gives null at the first step that is not a map, and set creates
 * sections or replaces non-map values along the way. The description is written as leading "# "
 * lines and parsed back from that header on reload. Methods that touch the state are synchronized;
 * the constructor loads the file at once. Changes reach disk only through save(), except
 * setDescription, which saves when the text changes.
 */
package net.drasavel.core.api;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * {@link Config} поверх YAML файла. Путь - ключи вложенных секций через точку.
 * Описание конфига хранится комментарием в начале файла.
 */
public class YamlConfig implements Config {
    /**
     * The header ends at the first line without this exact two-character prefix.
     */
    private static final String COMMENT = "# ";

    private final File file;
    private Map<String, Object> map = new LinkedHashMap<>();
    private String description = "";

    public YamlConfig(File file) {
        this.file = file;
        reload();
    }

    /**
     * Block style with 2-space indent; unicode is written as-is, so Cyrillic text stays readable
     * in the file.
     */
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        return new Yaml(options);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object get(String path) {
        Object current = map;
        // Example: "a.b" on {a: {b: 1}} gives 1, while on {a: 5} the second step meets 5, not a
        // map, and gives null; a missing key gives null the same way.
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(key);
        }
        return current;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            // A scalar in the way is replaced: set("a.b", 1) over {a: 5} leaves {a: {b: 1}}.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        // Null removes only the last key; sections created on the way stay, possibly empty.
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    @Override
    public void setDefault(String path, Object value) {
        if (!contains(path)) {
            set(path, value);
        }
    }

    @Override
    public synchronized void setDescription(String description) {
        String value = description == null ? "" : description;
        // Null counts as empty, and equal text skips the disk write.
        if (!value.equals(this.description)) {
            this.description = value;
            save();
        }
    }

    @Override
    public @NotNull String getDescription() {
        return description;
    }

    @Override
    public Map<String, Object> getMap() {
        // The internal map itself, not a copy, so edits through it show up in get and save.
        return map;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public synchronized void save() {
        try {
            // The absolute form gives a bare file name a parent directory to create.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                if (!description.isEmpty()) {
                    // The -1 limit keeps trailing empty lines, so "a\n" becomes "# a" and "# ".
                    for (String line : description.split("\n", -1)) {
                        writer.write(COMMENT + line + "\n");
                    }
                }
                // An empty map writes nothing after the header; on reload such a file loads as
                // null and becomes an empty map.
                if (!map.isEmpty()) {
                    yaml().dump(map, writer);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось сохранить конфиг " + file, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void reload() {
        // A missing file yields empty state and creates nothing on disk.
        if (!file.exists()) {
            map = new LinkedHashMap<>();
            description = "";
            return;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            StringBuilder header = new StringBuilder();
            // Example: "# one\n# two\nkey: 1" gives the description "one\ntwo".
            for (String line : text.split("\n")) {
                if (!line.startsWith(COMMENT)) {
                    break;
                }
                header.append(header.length() == 0 ? "" : "\n").append(line.substring(COMMENT.length()));
            }
            description = header.toString();
            // The file is read a second time for SnakeYAML, which ignores the comment header.
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object loaded = yaml().load(reader);
                // A top-level list, scalar or empty document gives an empty map; a map is copied
                // into a new LinkedHashMap.
                map = loaded instanceof Map ? new LinkedHashMap<>((Map<String, Object>) loaded) : new LinkedHashMap<>();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось прочитать конфиг " + file, e);
        }
    }

    @Override
    public String toString() {
        return "YamlConfig{" + file + '}';
    }
}
