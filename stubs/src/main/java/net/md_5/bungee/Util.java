// Stand-in for the BungeeCord proxy class net.md_5.bungee.Util (not the real proxy), written for this project.
package net.md_5.bungee;

import java.util.StringJoiner;

public final class Util {
    private Util() {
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
