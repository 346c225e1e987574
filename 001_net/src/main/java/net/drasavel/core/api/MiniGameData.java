/*
 * Carries one server's name and its list of loaded minigame maps, and converts it to and from a
 * JSON string. asJSON writes the name under "serverName" and each map's own JSON object into a
 * "miniGames" array. fromJSON reads the same keys back and hands each array element to
 * MiniGameMap.fromJSON.
 */
package net.drasavel.core.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Данные о загруженных миниигровых картах на сервере
 */
public class MiniGameData {

    private static final Logger log = Logger.getLogger(MiniGameData.class.getName());

    private static final JsonParser parser = new JsonParser();

    private String serverName;

    private List<MiniGameMap> maps;

    public String asJSON() {
        JsonObject schema = new JsonObject();

        schema.addProperty("serverName", serverName);

        JsonArray array = new JsonArray();
        // maps must be non-null here, otherwise forEach throws a NullPointerException.
        maps.forEach(map -> array.add(map.asJSON()));
        schema.add("miniGames", array);

        return schema.toString();
    }

    /**
     * Any failure in the whole document, such as malformed JSON or a missing "serverName" or
     * "miniGames" key, is logged with the raw input and yields null, so callers must null-check
     * the result.
     */
    public static MiniGameData fromJSON(String json) {
        try {
            JsonObject schema = parser.parse(json).getAsJsonObject();

            String serverName = schema.get("serverName").getAsString();

            JsonArray array = schema.get("miniGames").getAsJsonArray();
            List<MiniGameMap> maps = new ArrayList<>();
            array.forEach(miniGame -> {
                MiniGameMap map = MiniGameMap.fromJSON(miniGame.getAsJsonObject());
                // A map element that fails to parse comes back as null and is skipped, so one bad
                // entry drops only that map and not the whole server record.
                if (map != null)
                    maps.add(map);
            });

            return new MiniGameData(serverName, maps);
        } catch (Exception e) {
            log.severe(String.format("Ошибка парсинга данных сервера: %s", json));
            e.printStackTrace();
            return null;
        }
    }

    public String getServerName() {
        return serverName;
    }

    public List<MiniGameMap> getMaps() {
        return maps;
    }

    @Override
    public String toString() {
        return "MiniGameData(serverName=" + getServerName() + ", maps=" + getMaps() + ")";
    }

    public MiniGameData(String serverName, List<MiniGameMap> maps) {
        this.serverName = serverName;
        this.maps = maps;
    }
}
