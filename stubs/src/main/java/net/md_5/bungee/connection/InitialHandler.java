// Stand-in for the BungeeCord proxy class net.md_5.bungee.connection.InitialHandler (not the real proxy), written
// for this project: a client connection before (and, as the player's PendingConnection, after) login.
package net.md_5.bungee.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.Kick;

public class InitialHandler implements PendingConnection {
    private final BungeeCord bungee;
    /** Read by plugins by reflection (name "ch"). */
    private ChannelWrapper ch;
    /** Not final: a plugin replaces it by reflection. */
    private ListenerInfo listener;
    /** Null in offline mode until a plugin sets a profile (by reflection, name "loginProfile"). */
    private LoginResult loginProfile;
    private final Handshake handshake;
    private final String name;
    private final InetSocketAddress address;
    private final UpstreamBridge bridge;
    private volatile UUID uniqueId;
    private volatile boolean onlineMode;

    /** A connection from {@code address}; {@code name} is null for a status ping. */
    public InitialHandler(BungeeCord bungee, ListenerInfo listener, String name, InetSocketAddress address,
                          String virtualHost, int protocol) {
        this.bungee = bungee;
        this.listener = listener;
        this.name = name;
        this.address = address;
        this.onlineMode = bungee.getConfig().isOnlineMode();
        this.handshake = new Handshake(protocol, virtualHost, listener.getHost().getPort(), name == null ? 1 : 2);
        this.bridge = new UpstreamBridge(bungee, name == null ? address.getHostString() : name);
        this.ch = PipelineUtils.newPlayerChannel(bungee, name == null ? address.getHostString() : name, address, bridge);
    }

    public ChannelWrapper getCh() {
        return ch;
    }

    public UpstreamBridge getBridge() {
        return bridge;
    }

    public Handshake getHandshake() {
        return handshake;
    }

    public LoginResult getLoginProfile() {
        return loginProfile;
    }

    /**
     * Always empty here; the real proxy returns the handshake host from its first null character
     * on.
     */
    public String getExtraDataInHandshake() {
        return "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return handshake.getProtocolVersion();
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        return InetSocketAddress.createUnresolved(handshake.getHost(), handshake.getPort());
    }

    @Override
    public ListenerInfo getListener() {
        return listener;
    }

    @Override
    public String getUUID() {
        UUID id = getUniqueId();
        return id == null ? null : id.toString().replace("-", "");
    }

    /** The UUID set by a plugin, else the offline-mode UUID ("OfflinePlayer:" + name). */
    @Override
    public UUID getUniqueId() {
        if (uniqueId != null) {
            return uniqueId;
        }
        return name == null ? null : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setUniqueId(UUID uuid) {
        this.uniqueId = uuid;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public void disconnect(String reason) {
        disconnect(TextComponent.fromLegacyText(reason));
    }

    /** Sends a Kick packet out (printed "[kick name] reason") and closes the channel. */
    @Override
    public void disconnect(BaseComponent... reason) {
        if (!ch.isClosed()) {
            ch.close(new Kick(ComponentSerializer.toString(reason)));
        }
    }

    @Override
    public void disconnect(BaseComponent reason) {
        disconnect(new BaseComponent[]{reason});
    }

    @Override
    public boolean isConnected() {
        return !ch.isClosed();
    }

    @Override
    public Unsafe unsafe() {
        return packet -> ch.write(packet);
    }

    @Override
    public String toString() {
        return "[" + (name == null ? "" : name + "|") + address + "] <-> InitialHandler";
    }
}
