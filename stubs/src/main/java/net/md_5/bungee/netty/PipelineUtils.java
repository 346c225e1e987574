// Stand-in for the BungeeCord proxy class net.md_5.bungee.netty.PipelineUtils (not the real proxy), written for
// this project: builds a player's channel, an EmbeddedChannel whose pipeline has the handler names of a real
// proxy ("frame-prepender", "packet-decoder", "packet-encoder", "inbound-boss"). The decoder and encoder pass
// packets through unchanged; "frame-prepender" stands where bytes would go on the wire and prints each packet.
package net.md_5.bungee.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.PlayerListHeaderFooter;
import net.md_5.bungee.protocol.packet.PluginMessage;
import net.md_5.bungee.protocol.packet.Title;

public final class PipelineUtils {
    public static final String FRAME_PREPENDER = "frame-prepender";
    public static final String PACKET_DECODER = "packet-decoder";
    public static final String PACKET_ENCODER = "packet-encoder";
    public static final String BOSS_HANDLER = "inbound-boss";

    private PipelineUtils() {
    }

    /** A new client channel; {@code label} names the client in what is printed (player name, or address). */
    public static ChannelWrapper newPlayerChannel(BungeeCord bungee, String label, SocketAddress remote,
                                                  ChannelHandler boss) {
        EmbeddedChannel channel = new EmbeddedChannel();
        // In BungeeCord this name is a length prepender for the wire. Here it prints and completes
        // each write without passing it on, so nothing reaches the channel's outbound queue.
        channel.pipeline().addLast(FRAME_PREPENDER, new Printer(bungee, label));
        // These are pass-through adapters, unlike BungeeCord's MinecraftDecoder and
        // MinecraftEncoder, which turn bytes into packets and back.
        channel.pipeline().addLast(PACKET_DECODER, new ChannelInboundHandlerAdapter());
        channel.pipeline().addLast(PACKET_ENCODER, new ChannelOutboundHandlerAdapter());
        channel.pipeline().addLast(BOSS_HANDLER, boss);
        return new ChannelWrapper(channel, remote);
    }

    /** Legacy text of a chat JSON string (the JSON itself when it does not parse). */
    public static String legacy(String json) {
        if (json == null) {
            return "";
        }
        try {
            return BaseComponent.toLegacyText(ComponentSerializer.parse(json));
        } catch (RuntimeException e) {
            return json;
        }
    }

    /** The head of the pipeline: prints what reaches the client and completes the write. */
    static final class Printer extends ChannelOutboundHandlerAdapter {
        private final BungeeCord bungee;
        private final String label;

        Printer(BungeeCord bungee, String label) {
            this.bungee = bungee;
            this.label = label;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            try {
                bungee.print(describe(msg instanceof PacketWrapper ? ((PacketWrapper) msg).packet : msg));
            } finally {
                ReferenceCountUtil.release(msg);
                promise.trySuccess();
            }
        }

        private String describe(Object msg) {
            if (msg instanceof Chat) {
                Chat chat = (Chat) msg;
                return (chat.getPosition() == 2 ? "[actionbar " : "[to ") + label + "] " + legacy(chat.getMessage());
            }
            if (msg instanceof Kick) {
                return "[kick " + label + "] " + legacy(((Kick) msg).getMessage());
            }
            if (msg instanceof Title) {
                Title title = (Title) msg;
                String what = title.getAction() == Title.Action.TIMES
                        ? title.getFadeIn() + "/" + title.getStay() + "/" + title.getFadeOut()
                        : legacy(title.getText());
                return "[title " + label + "] " + title.getAction() + " " + what;
            }
            if (msg instanceof PlayerListHeaderFooter) {
                PlayerListHeaderFooter tab = (PlayerListHeaderFooter) msg;
                return "[tab-header " + label + "] " + legacy(tab.getHeader()) + " | " + legacy(tab.getFooter());
            }
            if (msg instanceof PluginMessage) {
                PluginMessage message = (PluginMessage) msg;
                return "[plugin-message " + label + "] " + message.getTag() + " (" + message.getData().length + " bytes)";
            }
            return "[packet " + label + "] " + msg;
        }
    }
}
