package net.drasavel.core.api;

import lombok.SneakyThrows;

/**
 * Может выбрасывать исключения.<br>
 * Исключение пробрасывается наверх из {@link #run()} без обёртки.
 */
@FunctionalInterface
public interface ThrowingRunnable extends Runnable {

    /**
     * Implement this one; run delegates to it.
     */
    void runThrows() throws Throwable;

    @Override
    @SneakyThrows
    default void run() {
        runThrows();
    }
}
