/*
 * Standard MBean interface exposing EnPlayers' count as the EnPlayers attribute.
 */
package net.drasavel.bungee.service.server.jmx;

public interface EnPlayersMBean {
    int getEnPlayers();
}
