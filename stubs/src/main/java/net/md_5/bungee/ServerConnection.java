// Stand-in for the BungeeCord proxy class net.md_5.bungee.ServerConnection (not the real proxy), written for this
// project: a player's connection to a backend server. There is no game server: what would be sent is printed.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.PluginMessage;

/**
 * Links a player to a ServerInfo: address calls read that info, and every packet, sendData
 * included, reaches send, which prints it.
 */
public class ServerConnection implements Server {
    private final BungeeCord bungee;
    private final UserConnection user;
    private final ServerInfo info;
    private volatile boolean connected = true;

    public ServerConnection(BungeeCord bungee, UserConnection user, ServerInfo info) {
        this.bungee = bungee;
        this.user = user;
        this.info = info;
    }

    @Override
    public ServerInfo getInfo() {
        return info;
    }

    @Override
    public void sendData(String channel, byte[] data) {
        unsafe().sendPacket(new PluginMessage(channel, data, false));
    }

    @Override
    public InetSocketAddress getAddress() {
        return info.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return info.getSocketAddress();
    }

    @Override
    public void disconnect(String reason) {
        // Unlike the real class, which closes its channel to the backend, each disconnect here
        // only clears the flag, and the reason is ignored.
        connected = false;
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        connected = false;
    }

    @Override
    public void disconnect(BaseComponent reason) {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Unsafe unsafe() {
        return this::send;
    }

    private void send(DefinedPacket packet) {
        String prefix = "[to-server " + info.getName() + " " + user.getName() + "] ";
        if (packet instanceof Chat) {
            bungee.print(prefix + ((Chat) packet).getMessage());
        } else if (packet instanceof PluginMessage) {
            PluginMessage message = (PluginMessage) packet;
            bungee.print(prefix + "plugin message " + message.getTag() + " (" + message.getData().length + " bytes)");
        } else {
            bungee.print(prefix + packet);
        }
    }

    @Override
    public String toString() {
        return "ServerConnection(" + info.getName() + ", " + user.getName() + ")";
    }
}
