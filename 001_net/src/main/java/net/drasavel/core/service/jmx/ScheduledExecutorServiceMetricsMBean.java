/*
 * JMX view of ScheduledExecutorServiceMetrics; delay and count reads reset their baselines.
 */
package net.drasavel.core.service.jmx;

public interface ScheduledExecutorServiceMetricsMBean {
    int getWorstDelay();
    long getTaskCount();
    long getCompletedTaskCount();
    int getQueueSize();
    int getActiveCount();
}
