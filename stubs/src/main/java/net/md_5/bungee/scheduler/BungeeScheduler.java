// Stand-in for the BungeeCord proxy class net.md_5.bungee.scheduler.BungeeScheduler (not the real proxy), written
// for this project: a TaskScheduler over a ScheduledExecutorService. The scheduled executor only keeps time; tasks
// run on a cached pool, so a task that blocks (as plugin tasks may) holds up no other task.
package net.md_5.bungee.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Tasks wait out their delay on the one-thread timer, then run on a shared cached pool; a
 * repeating task is scheduled again only after each run ends, and each live task stays in the id
 * map until it is cancelled or its single run finishes.
 */
public class BungeeScheduler implements TaskScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, daemon("Bungee Scheduler Timer"));
    private final ExecutorService workers = Executors.newCachedThreadPool(daemon("Bungee Scheduler Pool"));

    public BungeeScheduler(Logger logger) {
        this.logger = logger;
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.remove(id);
        // An unknown id is ignored here, unlike BungeeCord, which throws IllegalArgumentException.
        if (task != null) {
            task.stop();
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                cancel(task.id);
                count++;
            }
        }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    /** period 0: once; else again {@code period} after each run ends (as the real proxy's tasks sleep). */
    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(ids.incrementAndGet(), owner, task, unit.toMillis(period));
        tasks.put(scheduled.id, scheduled);
        scheduled.next(unit.toMillis(delay));
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        // The plugin argument is ignored, so every plugin gets the one shared pool, whereas
        // BungeeCord returns that plugin's own executor service.
        return plugin -> workers;
    }

    /** Cancels all tasks and stops the threads. */
    public void shutdown() {
        for (Integer id : tasks.keySet()) {
            cancel(id);
        }
        timer.shutdownNow();
        workers.shutdownNow();
    }

    private final class Task implements ScheduledTask, Runnable {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private final long period;
        private final AtomicBoolean running = new AtomicBoolean(true);
        private volatile Future<?> pending;

        Task(int id, Plugin owner, Runnable task, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.period = period;
        }

        void next(long delayMillis) {
            if (!running.get() || timer.isShutdown()) {
                return;
            }
            if (delayMillis <= 0) {
                pending = workers.submit(this);
            } else {
                pending = timer.schedule(() -> {
                    if (running.get() && !workers.isShutdown()) {
                        pending = workers.submit(this);
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void run() {
            if (!running.get()) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Task " + id + " of " + (owner == null ? "?" : owner.getDescription().getName())
                        + " threw", t);
            }
            if (period > 0) {
                next(period);
            } else {
                tasks.remove(id, this);
                running.set(false);
            }
        }

        void stop() {
            running.set(false);
            Future<?> future = pending;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            BungeeScheduler.this.cancel(id);
        }
    }
}
