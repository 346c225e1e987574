/*
 * Standard MBean interface; JMX exposes getAvgPing as the read-only AvgPing attribute.
 */
package net.drasavel.bungee.service.jmx;

public interface AvgPingMBean {
	int getAvgPing();
}
