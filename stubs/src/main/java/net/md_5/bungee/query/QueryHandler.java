// Stand-in for the BungeeCord proxy class net.md_5.bungee.query.QueryHandler (not the real proxy), written for
// this project: the handler of a listener's query channel. Its answer is minimal: the motd and player counts as
// text. Not final, so a plugin can replace it with its own subclass.
package net.md_5.bungee.query;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;

public class QueryHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private final ProxyServer bungee;
    private final ListenerInfo listener;

    public QueryHandler(ProxyServer bungee, ListenerInfo listener) {
        this.bungee = bungee;
        this.listener = listener;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
        // Replies with this text to any datagram, unlike BungeeCord's GameSpy4 query with its
        // challenge handshake.
        String answer = "motd=" + listener.getMotd() + " online=" + bungee.getOnlineCount()
                + " max=" + listener.getMaxPlayers() + " version=" + bungee.getGameVersion();
        ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(answer, StandardCharsets.UTF_8), msg.sender()));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        bungee.getLogger().log(Level.WARNING, "Error whilst handling query packet from " + ctx.channel().remoteAddress(), cause);
    }
}
