/*
 * Shared helpers for the Redis player keys: one Gson adapter for PlayerData JSON, and the key
 * prefix that callers append a field name to (getDomain(42) gives user:42:).
 */
package net.drasavel.core.service.onlineplayer;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import net.drasavel.core.api.PlayerData;

public class OnlinePlayerUtils {
    private static final Gson gson = new Gson();
    public static final TypeAdapter<PlayerData> PLAYER_DATA_TYPE_ADAPTER = gson.getAdapter(PlayerData.class);

    public static final String CURRENT_VERSION = "3";

    public static String getDomain(int id) {
        return getDomain(String.valueOf(id));
    }

    public static String getDomain(String id) {
        return "user:" + id + ":";
    }

}
