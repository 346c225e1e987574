/*
 * JMX view of ExecutorServiceDelay; each WorstDelay read resets it.
 */
package net.drasavel.core.service.jmx;

public interface ExecutorServiceDelayMBean {

    int getWorstDelay();
}
