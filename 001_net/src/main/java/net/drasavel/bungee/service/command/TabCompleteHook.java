/*
 * Netty inbound handler that stores the newest TabCompleteRequest read from a player's channel in
 * that player's session metadata, where getLastTabCompleteRequest reads it back. Each new request
 * overwrites the one before. Every message is passed on to the next handler.
 */
package net.drasavel.bungee.service.command;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.TabCompleteRequest;

import org.jetbrains.annotations.Nullable;

/**
 * Хук для получения пакета TabCompleteRequest из канала игрока.
 */
public class TabCompleteHook extends ChannelInboundHandlerAdapter {
    private final Session session;

    public TabCompleteHook(Session session) {
        this.session = session;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (msg instanceof PacketWrapper && ((PacketWrapper) msg).packet instanceof TabCompleteRequest) {
                session.setMetadata("last-TabCompleteHook", ((PacketWrapper) msg).packet);
            }
        } finally {
            // Placed in finally so the message still reaches the next handler if storing the
            // metadata throws.
            super.channelRead(ctx, msg);
        }
    }

    @Nullable
    public static TabCompleteRequest getLastTabCompleteRequest(Session session) {
        return (TabCompleteRequest) session.getMetadata("last-TabCompleteHook");
    }
}
