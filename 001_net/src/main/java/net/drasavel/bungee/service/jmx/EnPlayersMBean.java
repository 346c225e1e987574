/*
 * Standard MBean interface; getEnPlayers becomes the read-only EnPlayers attribute.
 */
package net.drasavel.bungee.service.jmx;

public interface EnPlayersMBean {
	int getEnPlayers();
}
