/*
 * Holds a single shared Gson instance with default settings.
 */
package net.drasavel.bungee.util;

import com.google.gson.Gson;

public final class JsonUtils {

    public static final Gson GSON;

    static {
        GSON = new Gson();
    }


}
