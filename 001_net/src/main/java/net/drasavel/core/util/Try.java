package net.drasavel.core.util;

import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.drasavel.core.api.ThrowingRunnable;

/**
 * Выполнение кода, исключения которого не должны прерывать вызывающего.
 */
public final class Try {
    private static final Logger log = Logger.getLogger(Try.class.getName());

    /**
     * Выполняет код, исключение пишется в лог и дальше не пробрасывается
     */
    public static void ignore(ThrowingRunnable runnable) {
        ignore(runnable, e -> log.log(Level.WARNING, "Проигнорированная ошибка", e));
    }

    /**
     * Выполняет код, исключение отдаётся обработчику
     */
    public static void ignore(ThrowingRunnable runnable, Consumer<Throwable> onError) {
        // Catches Throwable, Errors included, so nothing reaches the caller.
        try {
            runnable.runThrows();
        } catch (Throwable e) {
            onError.accept(e);
        }
    }

    /**
     * Возвращает результат или значение по умолчанию, если код выбросил исключение
     */
    public static <T> T ignore(Callable<T> callable, T defaultValue) {
        // On failure defaultValue is returned as given, even if it is null. A successful call that
        // returns the same value looks the same to the caller.
        try {
            return callable.call();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Проигнорированная ошибка", e);
            return defaultValue;
        }
    }

    private Try() {
        throw new UnsupportedOperationException();
    }
}
