// Stand-in for the BungeeCord proxy class net.md_5.bungee.connection.UpstreamBridge (not the real proxy), written
// for this project: the "inbound-boss" handler at the end of a client channel. It does with the packets a player
// sends what a real proxy's upstream bridge does (chat, commands, tab completion, settings), and runs the quit
// path when the channel closes. There is no game server: what would be forwarded to it is printed.
package net.md_5.bungee.connection;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.SettingsChangedEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.TabCompleteRequest;

/**
 * In BungeeCord, "inbound-boss" is a HandlerBoss that passes packets to UpstreamBridge as a
 * PacketHandler; this stub is the netty handler itself.
 */
public class UpstreamBridge extends ChannelInboundHandlerAdapter {
    private final BungeeCord bungee;
    private final String label;
    private volatile UserConnection user;

    public UpstreamBridge(BungeeCord bungee, String label) {
        this.bungee = bungee;
        this.label = label;
    }

    /** Set once the player logged in; before that, packets are dropped. */
    public void setUser(UserConnection user) {
        this.user = user;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            UserConnection con = user;
            if (msg instanceof PacketWrapper && con != null) {
                handle(con, ((PacketWrapper) msg).packet);
            }
        } finally {
            if (msg instanceof PacketWrapper) {
                ((PacketWrapper) msg).trySingleRelease();
            } else {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    private void handle(UserConnection con, DefinedPacket packet) {
        if (packet instanceof Chat) {
            chat(con, (Chat) packet);
        } else if (packet instanceof TabCompleteRequest) {
            tabComplete(con, (TabCompleteRequest) packet);
        } else if (packet instanceof ClientSettings) {
            ClientSettings settings = (ClientSettings) packet;
            con.setSettings(settings);
            bungee.getPluginManager().callEvent(new SettingsChangedEvent(con));
            bungee.print("[settings " + con.getName() + "] locale " + settings.getLocale()
                    + ", view distance " + settings.getViewDistance());
        } else if (con.getServer() != null) {
            con.getServer().unsafe().sendPacket(packet);
        }
    }

    private void chat(UserConnection con, Chat chat) {
        ChatEvent event = new ChatEvent(con, con.getServer(), chat.getMessage());
        if (bungee.getPluginManager().callEvent(event).isCancelled()) {
            return;
        }
        String message = event.getMessage();
        chat.setMessage(message);
        if (!event.isCommand() || !bungee.getPluginManager().dispatchCommand(con, message.substring(1))) {
            toServer(con, chat);
        }
    }

    private void tabComplete(UserConnection con, TabCompleteRequest request) {
        String cursor = request.getCursor();
        List<String> suggestions = new ArrayList<>();
        if (cursor.startsWith("/")) {
            bungee.getPluginManager().dispatchCommand(con, cursor.substring(1), suggestions);
        }
        TabCompleteEvent event = new TabCompleteEvent(con, con.getServer(), cursor, suggestions);
        if (bungee.getPluginManager().callEvent(event).isCancelled()) {
            return;
        }
        List<String> results = event.getSuggestions();
        if (!results.isEmpty()) {
            // the proxy answers the client itself
            bungee.print("[tab " + con.getName() + "] " + String.join(", ", results));
            return;
        }
        // forwarded to the game server; there is none, so its answer is an empty list
        TabCompleteResponseEvent response = new TabCompleteResponseEvent(con.getServer(), con, new ArrayList<>());
        if (!bungee.getPluginManager().callEvent(response).isCancelled()) {
            bungee.print("[tab " + con.getName() + "] " + String.join(", ", response.getSuggestions()));
        }
    }

    private void toServer(UserConnection con, Chat chat) {
        if (con.getServer() != null) {
            con.getServer().unsafe().sendPacket(chat);
        } else {
            bungee.print("[to-server - " + con.getName() + "] " + chat.getMessage());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        UserConnection con = user;
        user = null;
        if (con != null) {
            bungee.playerDisconnected(con);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        bungee.print("[error " + label + "] " + cause);
        bungee.getLogger().log(Level.WARNING, "Exception in the channel of " + label, cause);
    }
}
