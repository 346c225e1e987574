/*
 * This inbound handler serves one player's connection. When the channel goes inactive, it builds a
 * ConnectionInfo record and passes it to AnalyzerService: name, IP, join time, seconds online, a
 * reason, whether the server side closed the connection, protocol version, the value of
 * PlayerUtils.getServerIp, client settings and the current backend server. The reason comes from
 * the paired HookKick if a kick packet was written. Otherwise it is the last exception this
 * handler saw, and otherwise a default text. After the proxy's own inactive handling, a
 * SessionCloseEvent is fired even if that handling throws.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.BukkitServerService;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Ловит закрытие соединения игрока: отдаёт в {@link AnalyzerService} запись о соединении
 * (сколько был онлайн, почему отключился, кто закрыл) и вызывает {@link SessionCloseEvent}.
 */
class HookDisconnect extends ChannelInboundHandlerAdapter {
	private static final Logger log = Logger.getLogger(HookDisconnect.class.getName());

	private final AnalyzerService analyzerService;
	private final BukkitServerService serverService;
	private final HookKick hookKick;
	private final Session session;
	/**
	 * Set when the handler is constructed, so time online is counted from that moment.
	 */
	private final long joinTime = System.currentTimeMillis();
	/**
	 * Text of the latest exception, or null if none was seen; volatile, so a read from another
	 * thread sees the latest write.
	 */
	private volatile String exception;

	HookDisconnect(AnalyzerService analyzerService, BukkitServerService serverService, HookKick hookKick, Session session) {
		this.analyzerService = analyzerService;
		this.serverService = serverService;
		this.hookKick = hookKick;
		this.session = session;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Each new exception overwrites the previous one, so only the last is kept.
		exception = cause.toString();
		super.exceptionCaught(ctx, cause);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		try {
			PendingConnection connection = session.getPendingConnection();
			ProxiedPlayer player = session.getPlayer();
			// When the session has no player, the server info and client settings both stay null
			// in the record.
			ServerInfo serverInfo = player == null ? null : PlayerUtils.getServerInfo(player);
			ClientSettings settings = player instanceof UserConnection ? ((UserConnection) player).getSettings() : null;

			String kickReason = hookKick.getKickReason();
			// A non-null kick reason means a kick packet was written, so the close is attributed
			// to the server side.
			boolean closeServer = kickReason != null;
			// The order is kick reason, then exception text, then the default text. For example,
			// no kick plus exception "java.io.IOException: reset" gives that exception string with
			// closeServer false.
			String reason = closeServer ? kickReason : exception != null ? exception : "Игрок отключился";

			// Duration is whole seconds, truncated: 59999 ms online gives 59.
			analyzerService.commitConnection(new ConnectionInfo(session.getName(),
					PlayerUtils.getIp(connection),
					joinTime,
					(int) ((System.currentTimeMillis() - joinTime) / 1000),
					reason,
					closeServer,
					connection.getVersion(),
					PlayerUtils.getServerIp(connection),
					settings,
					serverInfo == null ? null : serverService.getServer(serverInfo.getName())));
		} catch (Exception e) {
			// A failure while building or committing the record is only logged, so the rest of the
			// close path still runs.
			log.severe("Ошибка записи соединения игрока " + session.getName());
			e.printStackTrace();
		}

		// The finally block makes the close event fire even when the proxy's own inactive handling
		// throws.
		try {
			super.channelInactive(ctx);
		} finally {
			BungeeCord.getInstance().getPluginManager().callEvent(new SessionCloseEvent(session));
		}
	}
}
