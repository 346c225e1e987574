/*
 * This outbound handler watches one session's writes for the proxy's Kick packet. For each kick it
 * converts the JSON message to legacy colour-coded text and fires SessionKickPacketEvent so
 * listeners may replace the reason. It then stores the result and rewrites the packet with it
 * before passing the write on. HookDisconnect reads the stored reason through getKickReason when
 * the channel closes.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.Kick;

/**
 * Перехватывает пакет кика, который уходит игроку: даёт изменить причину ({@link SessionKickPacketEvent})
 * и запоминает её для логов соединения ({@link HookDisconnect}).
 */
class HookKick extends ChannelOutboundHandlerAdapter {
	private static final Logger log = Logger.getLogger(HookKick.class.getName());

	private final Session session;
	/**
	 * Reason of the most recent kick, or null until one is written; volatile, so a reader on
	 * another thread sees the latest value.
	 */
	private volatile String kickReason;

	HookKick(Session session) {
		this.session = session;
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		// A PacketWrapper is unwrapped to inspect its packet, but the original message object is
		// what gets forwarded.
		Object packet = msg instanceof PacketWrapper ? ((PacketWrapper) msg).packet : msg;
		if (packet instanceof Kick) {
			Kick kick = (Kick) packet;
			try {
				// The event works on legacy text, so the JSON message is parsed into components
				// and flattened first.
				String reason = BaseComponent.toLegacyText(ComponentSerializer.parse(kick.getMessage()));
				SessionKickPacketEvent event = BungeeCord.getInstance().getPluginManager()
						.callEvent(new SessionKickPacketEvent(session, reason));
				// Whatever the listeners left in the event becomes both the stored reason and the
				// new packet text.
				kickReason = event.getKickReason();
				// The legacy text is turned back into components and JSON before the packet is
				// written.
				kick.setMessage(ComponentSerializer.toString(TextComponent.fromLegacyText(kickReason)));
			} catch (Exception e) {
				// On any failure the packet's current raw message string is kept as the reason.
				kickReason = kick.getMessage();
				log.severe("Ошибка обработки кика игрока " + session.getName() + ": " + kick.getMessage());
				e.printStackTrace();
			}
		}
		// Every message, kick or not, is forwarded so the write still happens.
		super.write(ctx, msg, promise);
	}

	/**
	 * @return причина последнего кика или null, если игрока не кикали
	 */
	String getKickReason() {
		return kickReason;
	}
}
