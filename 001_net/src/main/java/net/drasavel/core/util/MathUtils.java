package net.drasavel.core.util;

public final class MathUtils {

    /**
     * Сколько процентов составляет часть от целого, 0 если целое 0
     */
    public static double getPercent(double part, double total) {
        // Example: 25 of 200 gives 12.5. A zero total gives 0 instead of NaN or infinity.
        return total == 0 ? 0 : part / total * 100D;
    }

    private MathUtils() {
        throw new UnsupportedOperationException();
    }
}
