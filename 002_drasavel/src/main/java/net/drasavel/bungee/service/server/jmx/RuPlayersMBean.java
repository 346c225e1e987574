/*
 * Standard MBean interface exposing RuPlayers' count as the RuPlayers attribute.
 */
package net.drasavel.bungee.service.server.jmx;

public interface RuPlayersMBean {
    int getRuPlayers();
}
