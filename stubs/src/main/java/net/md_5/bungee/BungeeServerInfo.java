// Stand-in for the BungeeCord proxy class net.md_5.bungee.BungeeServerInfo (not the real proxy), written for this
// project: a configured backend server. There is no game server behind it: a ping reports it offline.
package net.md_5.bungee;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.stream.Collectors;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BungeeServerInfo implements ServerInfo {
    private final String name;
    /** Not final: a plugin changes it by reflection when a server moves. */
    private SocketAddress socketAddress;
    private final String motd;
    private final boolean restricted;

    public BungeeServerInfo(String name, SocketAddress socketAddress, String motd, boolean restricted) {
        this.name = name;
        this.socketAddress = socketAddress;
        this.motd = motd;
        this.restricted = restricted;
    }

    public BungeeServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        this(name, (SocketAddress) address, motd, restricted);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) socketAddress;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return socketAddress;
    }

    /** The players whose current server is this one. */
    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        if (ProxyServer.getInstance() == null) {
            return java.util.Collections.emptyList();
        }
        return ProxyServer.getInstance().getPlayers().stream()
                .filter(p -> p.getServer() != null && p.getServer().getInfo() == this)
                .collect(Collectors.toList());
    }

    @Override
    public String getMotd() {
        return motd;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    @Override
    public String getPermission() {
        return "bungeecord.server." + name;
    }

    @Override
    public boolean canAccess(CommandSender sender) {
        return !restricted || sender.hasPermission(getPermission());
    }

    @Override
    public void sendData(String channel, byte[] data) {
        sendData(channel, data, true);
    }

    /** There is no game server: the data is printed, as what would be sent to it. */
    @Override
    public boolean sendData(String channel, byte[] data, boolean queue) {
        Collection<ProxiedPlayer> players = getPlayers();
        // With no player on the server and queue set, this stub prints the message and returns
        // true; the real class queues it and returns false.
        if (players.isEmpty() && !queue) {
            return false;
        }
        String line = "[to-server " + name + "] plugin message " + channel + " (" + data.length + " bytes)";
        if (ProxyServer.getInstance() instanceof BungeeCord) {
            ((BungeeCord) ProxyServer.getInstance()).print(line);
        } else {
            System.out.println(line);
        }
        return true;
    }

    /** There is no game server: calls back with a ConnectException, as for a server that is down. */
    @Override
    public void ping(Callback<ServerPing> callback) {
        callback.done(null, new ConnectException("Connection refused: " + socketAddress + " (stand-in: no game server)"));
    }

    @Override
    public String toString() {
        return "BungeeServerInfo(name=" + name + ", socketAddress=" + socketAddress + ", restricted=" + restricted + ")";
    }
}
