/*
 * Standard MBean interface exposing Online's value as the Online attribute.
 */
package net.drasavel.bungee.service.server.jmx;

public interface OnlineMBean {
    int getOnline();
}
