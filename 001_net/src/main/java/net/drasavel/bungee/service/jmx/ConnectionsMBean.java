/*
 * Standard MBean interface that exposes each Connections counter as a read-only JMX attribute;
 * reading an attribute resets its counter.
 */
package net.drasavel.bungee.service.jmx;

public interface ConnectionsMBean {

    int getPreLoginCount();

    int getCancelPreLoginCount();

    int getLoginCount();

    int getCancelLoginCount();

    int getJoinCount();

    int getAuthJoinCount();

    int getQuitCount();

    int getAuthQuitCount();

    int getKickCount();

    int getAuthKickCount();

    int getMotdCount();
}
