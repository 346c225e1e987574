/*
 * Holds a minigame map's name with its minimum and maximum online counts, and converts it to and
 * from a Gson JsonObject with keys "mapName", "minOnline" and "maxOnline". MiniGameData nests
 * these objects in its "miniGames" array.
 */
package net.drasavel.core.api;

import com.google.gson.JsonObject;

import java.util.logging.Logger;

/**
 * Информация о загруженных миниигровых картах
 */
public class MiniGameMap {

    private static final Logger log = Logger.getLogger(MiniGameMap.class.getName());

    private String mapName;
    private int minOnline;
    private int maxOnline;

    public JsonObject asJSON() {
        JsonObject schema = new JsonObject();

        schema.addProperty("mapName", mapName);
        schema.addProperty("minOnline", minOnline);
        schema.addProperty("maxOnline", maxOnline);

        return schema;
    }

    /**
     * A missing key makes get return null and the following getAs call throw, and a value of the
     * wrong type throws too; either way the error is logged with the offending object and null is
     * returned instead of the exception propagating.
     */
    public static MiniGameMap fromJSON(JsonObject schema) {
        try {
            String mapName = schema.get("mapName").getAsString();
            int minOnline = schema.get("minOnline").getAsInt();
            int maxOnline = schema.get("maxOnline").getAsInt();

            return new MiniGameMap(mapName, minOnline, maxOnline);
        } catch (Exception e) {
            log.severe(String.format("Ошибка парсинга данных карты: %s", schema));
            e.printStackTrace();
            return null;
        }
    }

    public String getMapName() {
        return mapName;
    }

    public int getMinOnline() {
        return minOnline;
    }

    public int getMaxOnline() {
        return maxOnline;
    }

    @Override
    public String toString() {
        return "MiniGameMap(mapName=" + getMapName() + ", minOnline=" + getMinOnline() + ", maxOnline=" + getMaxOnline()
                + ")";
    }

    public MiniGameMap(String mapName, int minOnline, int maxOnline) {
        this.mapName = mapName;
        this.minOnline = minOnline;
        this.maxOnline = maxOnline;
    }
}
