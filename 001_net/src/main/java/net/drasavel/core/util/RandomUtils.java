/*
 * Thin helpers over ThreadLocalRandom, so no shared Random is contended.
 */
package net.drasavel.core.util;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtils {

    /**
     * Случайное число от min до max включительно
     */
    public static int randInt(int min, int max) {
        // nextInt excludes its upper bound, hence max + 1; min equal to max returns min.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * Случайный элемент массива
     */
    public static <T> T getRandomObject(T[] array) {
        return array[ThreadLocalRandom.current().nextInt(array.length)];
    }

    private RandomUtils() {
        throw new UnsupportedOperationException();
    }
}
