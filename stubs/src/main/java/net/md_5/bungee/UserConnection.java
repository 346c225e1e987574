// Stand-in for the BungeeCord proxy class net.md_5.bungee.UserConnection (not the real proxy), written for this
// project: a logged-in player. What the player is sent goes out as packets through the player's netty channel.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.PlayerListHeaderFooter;
import net.md_5.bungee.protocol.packet.PluginMessage;
import net.md_5.bungee.util.CaseInsensitiveSet;

/**
 * Holds a logged-in player: name, display name, current ServerConnection, client settings, and the
 * groups and permissions taken from config. Messages, titles, tab headers and plugin data become
 * packets written to the channel taken from the InitialHandler, which also answers address, UUID,
 * connected state and disconnect. Every connect overload builds a request for
 * connect(ServerConnectRequest), which swaps the server field under connectLock. Getters that read
 * client settings fall back to fixed defaults while no ClientSettings has been set.
 */
public class UserConnection implements ProxiedPlayer {
    private final BungeeCord bungee;
    private final InitialHandler pendingConnection;
    private final ChannelWrapper ch;
    private final String name;
    private final Object connectLock = new Object();
    // plain Collections, as on the real proxy: a plugin may replace them by reflection
    private final Collection<String> groups = new CaseInsensitiveSet();
    private final Collection<String> permissions = new CaseInsensitiveSet();
    private final Scoreboard scoreboard = new Scoreboard();
    private volatile String displayName;
    private volatile ServerConnection server;
    private volatile ClientSettings settings;
    private volatile ServerInfo reconnectServer;

    public UserConnection(BungeeCord bungee, InitialHandler pendingConnection) {
        this.bungee = bungee;
        this.pendingConnection = pendingConnection;
        this.ch = pendingConnection.getCh();
        this.name = pendingConnection.getName();
        this.displayName = name;
    }

    /** Groups and their permissions from config.yml ("groups:", "permissions:"). */
    public void init() {
        for (String group : bungee.getConfigurationAdapter().getGroups(name)) {
            addGroups(group);
        }
    }

    public ChannelWrapper getCh() {
        return ch;
    }

    public ClientSettings getSettings() {
        return settings;
    }

    public void setSettings(ClientSettings settings) {
        this.settings = settings;
    }

    /** The quit path of a client that leaves: its channel closes (PlayerDisconnectEvent fires then). */
    public void quit() {
        ch.close();
    }

    // ---------------------------------------------------------------- messages

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(new TextComponent(message));
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(ChatMessageType.SYSTEM, message);
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(ChatMessageType.SYSTEM, message);
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent... message) {
        ch.write(new Chat(ComponentSerializer.toString(message), (byte) position.ordinal()));
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent message) {
        sendMessage(position, new BaseComponent[]{message});
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent... message) {
        ch.write(new Chat(ComponentSerializer.toString(message), (byte) ChatMessageType.CHAT.ordinal(), sender));
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent message) {
        sendMessage(sender, new BaseComponent[]{message});
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public void chat(String message) {
        if (server == null) {
            throw new IllegalStateException("Not connected to server");
        }
        server.unsafe().sendPacket(new Chat(message));
    }

    @Override
    public void sendTitle(Title title) {
        // Unlike the real proxy, where sendTitle only calls title.send(player), this stub builds
        // the packets here from BungeeTitle's fields in the order clear, reset, times, subtitle,
        // title; any other Title is only printed.
        if (!(title instanceof BungeeTitle)) {
            bungee.print("[title " + name + "] " + title);
            return;
        }
        BungeeTitle t = (BungeeTitle) title;
        if (t.isClear()) {
            ch.write(titlePacket(net.md_5.bungee.protocol.packet.Title.Action.CLEAR, null));
        }
        if (t.isReset()) {
            ch.write(titlePacket(net.md_5.bungee.protocol.packet.Title.Action.RESET, null));
        }
        if (t.getFadeIn() >= 0 || t.getStay() >= 0 || t.getFadeOut() >= 0) {
            net.md_5.bungee.protocol.packet.Title times = titlePacket(net.md_5.bungee.protocol.packet.Title.Action.TIMES, null);
            times.setFadeIn(t.getFadeIn());
            times.setStay(t.getStay());
            times.setFadeOut(t.getFadeOut());
            ch.write(times);
        }
        if (t.getSubtitle() != null) {
            ch.write(titlePacket(net.md_5.bungee.protocol.packet.Title.Action.SUBTITLE, t.getSubtitle()));
        }
        if (t.getTitle() != null) {
            ch.write(titlePacket(net.md_5.bungee.protocol.packet.Title.Action.TITLE, t.getTitle()));
        }
    }

    private static net.md_5.bungee.protocol.packet.Title titlePacket(net.md_5.bungee.protocol.packet.Title.Action action,
                                                                     BaseComponent[] text) {
        net.md_5.bungee.protocol.packet.Title packet = new net.md_5.bungee.protocol.packet.Title();
        packet.setAction(action);
        if (text != null) {
            packet.setText(ComponentSerializer.toString(text));
        }
        return packet;
    }

    @Override
    public void setTabHeader(BaseComponent header, BaseComponent footer) {
        ch.write(new PlayerListHeaderFooter(ComponentSerializer.toString(header), ComponentSerializer.toString(footer)));
    }

    @Override
    public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
        ch.write(new PlayerListHeaderFooter(ComponentSerializer.toString(header), ComponentSerializer.toString(footer)));
    }

    @Override
    public void resetTabHeader() {
        ch.write(new PlayerListHeaderFooter("{\"translate\":\"\"}", "{\"translate\":\"\"}"));
    }

    @Override
    public void sendData(String channel, byte[] data) {
        ch.write(new PluginMessage(channel, data, false));
    }

    // ---------------------------------------------------------------- servers

    @Override
    public void connect(ServerInfo target) {
        connect(target, null, ServerConnectEvent.Reason.PLUGIN);
    }

    @Override
    public void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
        connect(target, null, reason);
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback) {
        connect(target, callback, ServerConnectEvent.Reason.PLUGIN);
    }

    public void connect(ServerInfo target, Callback<Boolean> callback, boolean retry) {
        // The retry argument is ignored in this stub: the request is always built with retry
        // false, whereas the real proxy passes it on.
        connect(target, callback, ServerConnectEvent.Reason.PLUGIN);
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
        ServerConnectRequest.Builder builder = ServerConnectRequest.builder().target(target).reason(reason).retry(false);
        if (callback != null) {
            builder.callback((result, error) -> callback.done(result == ServerConnectRequest.Result.SUCCESS, error));
        }
        connect(builder.build());
    }

    /**
     * The connect path of a real proxy: ServerConnectEvent, then (there is no game server to wait for)
     * ServerConnectedEvent, the player's server set, ServerSwitchEvent.
     */
    @Override
    public void connect(ServerConnectRequest request) {
        Objects.requireNonNull(request.getTarget(), "target");
        Callback<ServerConnectRequest.Result> callback = request.getCallback();
        ServerConnectEvent.Reason reason = request.getReason();
        String tag = "[" + (reason == ServerConnectEvent.Reason.JOIN_PROXY ? "join " : "connect ") + name + "] ";
        ServerConnectEvent event = new ServerConnectEvent(this, request.getTarget(), reason, request);
        if (bungee.getPluginManager().callEvent(event).isCancelled()) {
            done(callback, ServerConnectRequest.Result.EVENT_CANCEL);
            bungee.print(tag + "connect to " + request.getTarget().getName() + " cancelled");
            if (server == null && isConnected()) {
                disconnect(bungee.getTranslation("fallback_kick", "ServerConnectEvent cancelled with no server"));
            }
            return;
        }
        ServerInfo target = event.getTarget();
        synchronized (connectLock) {
            ServerConnection old = server;
            if (old != null && old.getInfo().getName().equals(target.getName())) {
                done(callback, ServerConnectRequest.Result.ALREADY_CONNECTED);
                sendMessage(bungee.getTranslation("already_connected"));
                return;
            }
            ServerConnection next = new ServerConnection(bungee, this, target);
            bungee.getPluginManager().callEvent(new ServerConnectedEvent(this, next));
            if (!isConnected()) {
                done(callback, ServerConnectRequest.Result.FAIL);
                return;
            }
            server = next;
            if (old != null) {
                old.disconnect("Quitting");
            }
            bungee.getPluginManager().callEvent(new ServerSwitchEvent(this, old == null ? null : old.getInfo()));
        }
        bungee.print(tag + "connected to " + target.getName());
        done(callback, ServerConnectRequest.Result.SUCCESS);
    }

    private static void done(Callback<ServerConnectRequest.Result> callback, ServerConnectRequest.Result result) {
        if (callback != null) {
            callback.done(result, null);
        }
    }

    @Override
    public ServerConnection getServer() {
        return server;
    }

    @Override
    public ServerInfo getReconnectServer() {
        return reconnectServer;
    }

    @Override
    public void setReconnectServer(ServerInfo server) {
        this.reconnectServer = server;
    }

    // ---------------------------------------------------------------- permissions

    /** As a real proxy: PermissionCheckEvent decides, starting from the config.yml permissions. */
    @Override
    public boolean hasPermission(String permission) {
        return bungee.getPluginManager()
                .callEvent(new PermissionCheckEvent(this, permission, permissions.contains(permission)))
                .hasPermission();
    }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
    }

    @Override
    public Collection<String> getPermissions() {
        // Returns a snapshot copied into a HashSet, where the real proxy returns an unmodifiable
        // view of the live set, so later permission changes do not show in a result already taken.
        return Collections.unmodifiableCollection(new HashSet<>(permissions));
    }

    @Override
    public Collection<String> getGroups() {
        // Like getPermissions, this is a copy rather than the real proxy's live unmodifiable view.
        return Collections.unmodifiableCollection(new HashSet<>(groups));
    }

    @Override
    public void addGroups(String... names) {
        for (String group : names) {
            groups.add(group);
            for (String permission : bungee.getConfigurationAdapter().getPermissions(group)) {
                setPermission(permission, true);
            }
        }
    }

    @Override
    public void removeGroups(String... names) {
        for (String group : names) {
            groups.remove(group);
            for (String permission : bungee.getConfigurationAdapter().getPermissions(group)) {
                setPermission(permission, false);
            }
        }
    }

    // ---------------------------------------------------------------- connection

    @Override
    public InitialHandler getPendingConnection() {
        return pendingConnection;
    }

    @Override
    public InetSocketAddress getAddress() {
        return pendingConnection.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return pendingConnection.getSocketAddress();
    }

    @Override
    public void disconnect(String reason) {
        disconnect(TextComponent.fromLegacyText(reason));
    }

    /** As its connection: a Kick (printed "[kick name] reason") and the channel closed; its close runs the quit path. */
    @Override
    public void disconnect(BaseComponent... reason) {
        if (isConnected()) {
            bungee.getLogger().info("[" + name + "] disconnected with: " + BaseComponent.toLegacyText(reason));
        }
        pendingConnection.disconnect(reason);
    }

    @Override
    public void disconnect(BaseComponent reason) {
        disconnect(new BaseComponent[]{reason});
    }

    @Override
    public boolean isConnected() {
        return pendingConnection.isConnected();
    }

    @Override
    public Unsafe unsafe() {
        return pendingConnection.unsafe();
    }

    @Override
    public int getPing() {
        // A fixed 20 here; the real proxy reports the latency it measured for the player.
        return 20;
    }

    @Override
    public String getUUID() {
        return pendingConnection.getUUID();
    }

    @Override
    public UUID getUniqueId() {
        return pendingConnection.getUniqueId();
    }

    // ---------------------------------------------------------------- client settings

    @Override
    public Locale getLocale() {
        ClientSettings s = settings;
        return s == null || s.getLocale() == null ? null : Locale.forLanguageTag(s.getLocale().replace('_', '-'));
    }

    @Override
    public byte getViewDistance() {
        ClientSettings s = settings;
        return s == null ? 10 : s.getViewDistance();
    }

    @Override
    public ChatMode getChatMode() {
        ClientSettings s = settings;
        if (s == null) {
            return ChatMode.SHOWN;
        }
        switch (s.getChatFlags()) {
            case 1:
                return ChatMode.COMMANDS_ONLY;
            case 2:
                return ChatMode.HIDDEN;
            default:
                return ChatMode.SHOWN;
        }
    }

    @Override
    public boolean hasChatColors() {
        ClientSettings s = settings;
        return s == null || s.isChatColours();
    }

    @Override
    public SkinConfiguration getSkinParts() {
        ClientSettings s = settings;
        return new SkinParts(s == null ? (byte) 127 : s.getSkinParts());
    }

    @Override
    public MainHand getMainHand() {
        ClientSettings s = settings;
        return s == null || s.getMainHand() == 1 ? MainHand.RIGHT : MainHand.LEFT;
    }

    @Override
    public boolean isForgeUser() {
        // Always false in this stub, whereas the real proxy reports whether the client is a Forge
        // client.
        return false;
    }

    @Override
    public Map<String, String> getModList() {
        // Always empty here; the real proxy returns the mods a Forge client sent.
        return Collections.emptyMap();
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public String toString() {
        return "UserConnection(" + name + ")";
    }

    /** Skin parts from the client settings bit mask. */
    private static final class SkinParts implements SkinConfiguration {
        private final byte bits;

        SkinParts(byte bits) {
            this.bits = bits;
        }

        private boolean bit(int n) {
            return ((bits >> n) & 1) == 1;
        }

        @Override
        public boolean hasCape() {
            return bit(0);
        }

        @Override
        public boolean hasJacket() {
            return bit(1);
        }

        @Override
        public boolean hasLeftSleeve() {
            return bit(2);
        }

        @Override
        public boolean hasRightSleeve() {
            return bit(3);
        }

        @Override
        public boolean hasLeftPants() {
            return bit(4);
        }

        @Override
        public boolean hasRightPants() {
            return bit(5);
        }

        @Override
        public boolean hasHat() {
            return bit(6);
        }
    }
}
