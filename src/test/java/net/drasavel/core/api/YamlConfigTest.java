/*
 * Round-trips a YamlConfig through a file in a subdirectory that does not exist yet. getOrSet and
 * getOrSetNumber return and store defaults, a set value overrides a stored default, and save
 * writes the values and description. A fresh instance reads them back, lists only the top-level
 * key db and gives an empty list for a missing key.
 */
package net.drasavel.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigTest {

    @Test
    void defaultsAreSavedAndSurviveReload(@TempDir File dir) {
        File file = new File(dir, "sub/service.yml");
        YamlConfig config = new YamlConfig(file);
        config.setDescription("url - адрес\nport - порт");

        assertEquals("localhost", config.getOrSet("db.url", "localhost"));
        assertEquals(6379, config.getOrSetNumber("db.port", 6379).intValue());
        config.set("db.url", "example");
        assertEquals("example", config.getOrSet("db.url", "localhost"), "a set value wins over the default");
        config.save();

        YamlConfig loaded = new YamlConfig(file);
        assertEquals("example", loaded.getString("db.url"));
        assertEquals(6379, loaded.getInt("db.port"));
        assertEquals(Collections.singleton("db"), loaded.getKeys());
        assertEquals("url - адрес\nport - порт", loaded.getDescription());
        assertTrue(loaded.getList("missing").isEmpty());
    }
}
