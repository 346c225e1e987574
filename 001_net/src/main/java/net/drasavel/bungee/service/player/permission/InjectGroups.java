package net.drasavel.bungee.service.player.permission;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Группы игрока на прокси: группы прокси не используются, права игрока проверяет {@link InjectPermissions}
 */
class InjectGroups extends AbstractCollection<String> {

    @Override
    public boolean add(String group) {
        // Adds are refused, so the collection always stays empty.
        return false;
    }

    @Override
    public Iterator<String> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
