/*
 * Holds two lazily created, process-wide pools: a cached daemon pool for one-off work and a
 * four-thread daemon scheduled pool for delays and repeats. Both getters are synchronized and
 * build a new pool when theirs is absent or shut down, so calls after shutdown() get fresh pools.
 * later() only waits on a timer thread and then passes the task to run(), so the delayed work
 * executes on the cached pool; timer() runs its task directly on a timer thread. Each task is
 * wrapped by safe(), so a throwing periodic task keeps its schedule.
 */
package net.drasavel.core.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Общий планировщик асинхронных задач плагина.
 * Ошибка задачи пишется в лог и не отменяет повторяющуюся задачу.
 */
public final class AsyncScheduler {
    private static final Logger log = Logger.getLogger(AsyncScheduler.class.getName());

    private static ExecutorService executor;
    private static ScheduledExecutorService scheduler;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            // A counter per pool, so thread numbers restart at 1 each time a pool is rebuilt.
            AtomicInteger counter = new AtomicInteger();
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "AsyncScheduler Thread " + counter.incrementAndGet());
                // Daemon threads do not keep the JVM alive at exit.
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    public static synchronized ScheduledExecutorService getScheduler() {
        if (scheduler == null || scheduler.isShutdown()) {
            AtomicInteger counter = new AtomicInteger();
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, runnable -> {
                Thread thread = new Thread(runnable, "AsyncScheduler Timer " + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            // Cancelled futures leave the queue at once instead of staying until their delay runs
            // out.
            pool.setRemoveOnCancelPolicy(true);
            scheduler = pool;
        }
        return scheduler;
    }

    /**
     * Выполняет задачу в другом потоке
     */
    public static void run(Runnable runnable) {
        getExecutor().execute(safe(runnable));
    }

    /**
     * Выполняет задачу в другом потоке через время
     */
    public static ScheduledFuture<?> later(Runnable runnable, long delay, TimeUnit unit) {
        // The timer thread only dispatches, so a long delayed task does not hold one of the four
        // timer threads.
        return getScheduler().schedule(() -> run(runnable), delay, unit);
    }

    /**
     * Выполняет задачу в другом потоке с периодом
     */
    public static ScheduledFuture<?> timer(Runnable runnable, long delay, long period, TimeUnit unit) {
        return getScheduler().scheduleAtFixedRate(safe(runnable), delay, period, unit);
    }

    /**
     * Останавливает планировщик, ждёт завершения запущенных задач
     */
    public static synchronized void shutdown() throws InterruptedException {
        if (scheduler != null) {
            // shutdownNow drops pending delayed and periodic tasks, while the cached pool below
            // lets running and queued tasks finish, waiting at most 5 seconds before returning.
            scheduler.shutdownNow();
        }
        if (executor != null) {
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    private static Runnable safe(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Ошибка в асинхронной задаче", e);
            }
        };
    }

    private AsyncScheduler() {
        throw new UnsupportedOperationException();
    }
}
