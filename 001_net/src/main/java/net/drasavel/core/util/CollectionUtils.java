/*
 * Picks a uniformly random element via ThreadLocalRandom; Iterables.get reads lists by index and
 * otherwise walks the collection up to the chosen position.
 */
package net.drasavel.core.util;

import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;

import com.google.common.collect.Iterables;

public final class CollectionUtils {

    /**
     * Случайный элемент коллекции, null если она пуста
     */
    public static <T> T random(Collection<T> collection) {
        return collection.isEmpty() ? null : Iterables.get(collection, ThreadLocalRandom.current().nextInt(collection.size()));
    }

    private CollectionUtils() {
        throw new UnsupportedOperationException();
    }
}
