/*
 * After a player logs in, a handler is inserted into that player's Netty pipeline just before the
 * proxy's inbound handler, so each inbound message passes through it first. It records the simple
 * class names of the last ten messages in a bounded queue. When a read timeout exception reaches
 * it, it logs those names with the player's name. The queue belongs to that one connection's
 * handler and is guarded by synchronizing on the queue itself.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.PacketWrapper;

/**
 * Запоминает последние пакеты от игрока и, если соединение отвалилось по таймауту, пишет их в лог.
 */
public class ConnectionTimeoutPacketLogger implements Listener {
	private static final Logger log = Logger.getLogger(ConnectionTimeoutPacketLogger.class.getName());
	private static final int LAST_PACKETS = 10;

	@EventHandler
	public void on(PostLoginEvent event) {
		// A null or already closed channel means there is nothing to hook, so no handler is added.
		ChannelWrapper channel = PlayerUtils.getChannel(event.getPlayer().getPendingConnection());
		if (channel == null || channel.isClosed()) {
			return;
		}
		String name = event.getPlayer().getName();
		// The handler is registered under a fixed name, and Netty rejects a second handler with
		// the same name in one pipeline.
		channel.getHandle().pipeline().addBefore(BungeeUtils.INBOUND_BOSS_CHANNEL, "timeout-packet-logger", new ChannelInboundHandlerAdapter() {
			private final Deque<String> packets = new ArrayDeque<>(LAST_PACKETS);

			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
				Object packet = msg instanceof PacketWrapper ? ((PacketWrapper) msg).packet : msg;
				synchronized (packets) {
					// The queue holds at most LAST_PACKETS entries: with 10 stored, the oldest is
					// dropped before the new one is added, so the 11th message evicts the 1st.
					if (packets.size() == LAST_PACKETS) {
						packets.removeFirst();
					}
					// A wrapper whose packet is null is recorded as "raw".
					packets.addLast(packet == null ? "raw" : packet.getClass().getSimpleName());
				}
				// The message is passed on unchanged, so the proxy still handles it.
				super.channelRead(ctx, msg);
			}

			// The exception is matched by simple class name only, and every exception, matching or
			// not, is forwarded afterwards.
			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
				// io.netty.handler.timeout.ReadTimeoutException, его ставит ReadTimeoutHandler прокси
				if (cause.getClass().getSimpleName().equals("ReadTimeoutException")) {
					// Building the string under the lock keeps the queue from changing while it is
					// printed.
					synchronized (packets) {
						log.warning("Соединение игрока " + name + " закрыто по таймауту, последние пакеты: " + packets);
					}
				}
				super.exceptionCaught(ctx, cause);
			}
		});
	}
}
