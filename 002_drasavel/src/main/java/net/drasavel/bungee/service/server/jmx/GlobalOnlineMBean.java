/*
 * Standard MBean interface exposing GlobalOnline's value as the GlobalOnline attribute.
 */
package net.drasavel.bungee.service.server.jmx;

public interface GlobalOnlineMBean {
    int getGlobalOnline();
}
