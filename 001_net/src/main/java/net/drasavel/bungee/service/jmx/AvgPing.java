/*
 * JMX bean reporting the mean ping of players currently connected to the proxy.
 */
package net.drasavel.bungee.service.jmx;

import java.util.Collection;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class AvgPing implements AvgPingMBean {
    @Override
    public int getAvgPing() {
        Collection<ProxiedPlayer> players = BungeeCord.getInstance().getPlayers();
        int pingSum = 0;
        for (ProxiedPlayer player : players)
            pingSum += player.getPing();
        int size = players.size();
        // Avoids dividing by zero when nobody is online; pings 30 and 45 give 75 / 2 = 37.
        if (size == 0) return 0;
        return pingSum / size;
    }
}
