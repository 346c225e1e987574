// Stand-in for the BungeeCord proxy class net.md_5.bungee.Util (not the real proxy), written for this project.
package net.md_5.bungee;

import java.util.StringJoiner;

public final class Util {
    private Util() {
    }

    /** A UUID from Mojang's form without dashes (ServerPing.PlayerInfo calls it). */
    public static java.util.UUID getUUID(String uuid) {
        return java.util.UUID.fromString(uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16)
                + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20, 32));
    }

    /** Joins the objects' string forms with {@code separators} between them. */
    public static String format(Iterable<?> objects, String separators) {
        StringJoiner joiner = new StringJoiner(separators);
        for (Object object : objects) {
            joiner.add(String.valueOf(object));
        }
        return joiner.toString();
    }
}
