/*
 * Caches one ChangeableTable per Changeable subclass and creates it on first request, which also
 * runs CREATE TABLE. Tables are built with common=false, so names carry the server prefix.
 */
package net.drasavel.core.arhitecture.changeabel;

import java.util.HashMap;

public class ChangeableController {
    private static final HashMap<Class<? extends Changeable>, ChangeableTable> changeableTables = new HashMap<>();

    public static ChangeableTable initChangeableTable(Class<? extends Changeable> clazz) {
        if (changeableTables.containsKey(clazz)) {
            return changeableTables.get(clazz);
        }
        ChangeableTable table = new ChangeableTable(clazz, false);
        changeableTables.put(clazz, table);
        return table;
    }

    private ChangeableController() {
    }
}
