/*
 * Measures how long tasks wait before an ExecutorService starts them, and exposes the worst wait
 * through JMX. Every 250 ms a shared scheduler thread submits a probe to the watched service. The
 * probe records the time between its submission and its own start. getWorstDelay returns the
 * largest wait seen since the previous read and resets it to 0.
 */
package net.drasavel.core.service.jmx;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.ToString;

@ToString
public class ExecutorServiceDelay implements ExecutorServiceDelayMBean {

    private static final Logger log = Logger.getLogger(ExecutorServiceDelay.class.getName());

    /**
     * One scheduler thread is shared by every instance, and each constructor adds one more probe
     * loop to it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("ExecutorServiceDelayMBean Thread %d").build());

    private final ExecutorService service;
    private final int normal = 0;
    private int maxDelay = 0;

    public ExecutorServiceDelay(ExecutorService service) {
        this.service = service;
        scheduler.scheduleWithFixedDelay(() -> {
            long start = System.currentTimeMillis();
            service.execute(() -> {
                try {
                    int timeLeft = (int) (System.currentTimeMillis() - start);
                    // With normal fixed at zero this compares magnitudes, so a probe that waited
                    // 40 ms replaces a stored 25 ms.
                    int maxLength = Math.abs(normal - maxDelay);
                    if (Math.abs(normal - timeLeft) > maxLength) {
                        maxDelay = timeLeft;
                    }
                }
                catch (Exception e){
                    log.severe("Ошибка при работе метрики "+this);
                    e.printStackTrace();
                }
            });
        }, 250L, 250L, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getWorstDelay() {
        int result = maxDelay;
        maxDelay = 0;
        return result;
    }
}
