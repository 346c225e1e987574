/*
 * Gathers JMX metrics for a ScheduledExecutorService. The constructor schedules a probe on that
 * same service every 50 ms with fixed delay. Each run compares the real gap since the previous run
 * to the 50 ms it should be and keeps the largest overrun, which getWorstDelay hands out and
 * clears. Task counts are reported as changes since their previous call. Pool figures come from
 * ThreadPoolExecutor implementations, and -1 is returned otherwise.
 */
package net.drasavel.core.service.jmx;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ScheduledExecutorServiceMetrics implements ScheduledExecutorServiceMetricsMBean {
    private static final Logger log = Logger.getLogger(ScheduledExecutorServiceMetrics.class.getName());
    private final ScheduledExecutorService service;
    private int maxDelay = 0;
    /**
     * Start time of the previous probe run, seeded in the constructor so the first run measures
     * from construction.
     */
    private long lastTime;
    private final ScheduledFuture<?> task;
    private long previouslyTaskCount;
    private long previouslyCompletedTaskCount;

    public ScheduledExecutorServiceMetrics(ScheduledExecutorService service) {
        this.service = service;
        lastTime = System.currentTimeMillis();
        int period = 50;
        task = service.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            try {
                // Example: runs 73 ms apart give a delay of 23; a delay at or below zero never
                // replaces the stored value because it starts and resets at 0.
                int delay = (int) (now - lastTime - period);
                if (delay > maxDelay) {
                    maxDelay = delay;
                }
            } catch (Exception e) {
                log.severe("Ошибка при работе метрики " + this);
                e.printStackTrace();
            } finally {
                // Set in finally so a failed measurement still moves the baseline and the next run
                // is not charged for it.
                lastTime = now;
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getWorstDelay() {
        int result = maxDelay;
        maxDelay = 0;
        return result;
    }

    @Override
    public long getTaskCount() {
        if (!(service instanceof ThreadPoolExecutor)) return -1;
        long taskCount = ((ThreadPoolExecutor) service).getTaskCount();
        // Example: 1000 tasks now and 940 at the previous call gives 60; the first call returns
        // the whole total.
        long delta = taskCount - previouslyTaskCount;
        previouslyTaskCount = taskCount;
        return delta;
    }

    @Override
    public long getCompletedTaskCount() {
        if (!(service instanceof ThreadPoolExecutor)) return -1;
        long completedTaskCount = ((ThreadPoolExecutor) service).getCompletedTaskCount();
        long delta = completedTaskCount - previouslyCompletedTaskCount;
        previouslyCompletedTaskCount = completedTaskCount;
        return delta;
    }

    @Override
    public int getQueueSize() {
        // Queue size and active count are current values, not deltas.
        if (!(service instanceof ThreadPoolExecutor)) return -1;
        return ((ThreadPoolExecutor) service).getQueue().size();
    }

    @Override
    public int getActiveCount() {
        if (!(service instanceof ThreadPoolExecutor)) return -1;
        return ((ThreadPoolExecutor) service).getActiveCount();
    }

    public void stopTimer() {
        task.cancel(false);
    }

    @Override
    public String toString() {
        // Reads fields directly, so printing this object never resets the delay or the counters.
        return "ScheduledExecutorServiceMetrics(" +
                "service=" + service +
                ", maxDelay=" + maxDelay +
                ", lastTime=" + lastTime +
                ", task=" + task +
                ", previouslyTaskCount=" + previouslyTaskCount +
                ", previouslyCompletedTaskCount=" + previouslyCompletedTaskCount +
                ')';
    }
}
