/*
 * Standard MBean interface; getRuPlayers becomes the read-only RuPlayers attribute.
 */
package net.drasavel.bungee.service.jmx;

public interface RuPlayersMBean {
	int getRuPlayers();
}
