/*
 * Checks the two AsyncScheduler entry points. A repeating timer whose task throws on every run
 * must still run at least three times within five seconds. A one-shot delayed task must run, and
 * not before its 200 ms delay.
 */
package net.drasavel.core.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AsyncSchedulerTest {

    @Test
    void aFailingTimerTaskKeepsRunningAndLaterWaits() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch threeRuns = new CountDownLatch(3);
        ScheduledFuture<?> timer = AsyncScheduler.timer(() -> {
            runs.incrementAndGet();
            threeRuns.countDown();
            throw new IllegalStateException("задача упала");
        }, 0, 20, TimeUnit.MILLISECONDS);
        assertTrue(threeRuns.await(5, TimeUnit.SECONDS), "the timer goes on after an exception");
        // Cancelled before the delay check so its runs cannot overlap the timed task.
        timer.cancel(false);

        long start = System.nanoTime();
        CountDownLatch later = new CountDownLatch(1);
        AsyncScheduler.later(later::countDown, 200, TimeUnit.MILLISECONDS);
        assertTrue(later.await(5, TimeUnit.SECONDS));
        // Measured from before scheduling, so elapsed time of at least 200 ms shows the delay was
        // kept.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
    }
}
