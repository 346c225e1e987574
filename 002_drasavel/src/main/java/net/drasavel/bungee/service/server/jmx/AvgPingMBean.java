/*
 * Standard MBean interface for AvgPing; its getter becomes the AvgPing attribute.
 */
package net.drasavel.bungee.service.server.jmx;

public interface AvgPingMBean {
    int getAvgPing();
}
