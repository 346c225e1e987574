/*
 * Gson target for a session-server profile; only its properties array is read.
 */
package net.drasavel.core.service.skin;

public class JsonSkin {

    private JsonProperties[] properties;

    public JsonProperties[] getProperties() {
        return properties;
    }
}
