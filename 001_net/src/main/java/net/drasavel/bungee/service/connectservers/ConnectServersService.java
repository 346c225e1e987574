/*
 * Moves players between servers on request from Redis pub/sub packets that carry session ids and
 * server names. A single target server gets a direct connect. Several targets create a
 * ConnectServers queue, stored in the session metadata "connect_servers", and each later
 * ServerSwitchEvent advances that queue by one server. While a queue runs, the Redis key
 * "duplicate_check_bypass:<id>" is set with a 60-second expiry, and it is deleted when the queue
 * finishes.
 */
package net.drasavel.bungee.service.connectservers;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.PlayerConnectPacket;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.BinaryJedisPubSubListener;

@Service
public class ConnectServersService implements InitializingBean, Listener {

	private static final Logger log = Logger.getLogger(ConnectServersService.class.getName());

	@Override
	public void afterPropertiesSet() throws Exception {
		// All exceptions are caught inside the listener, so a malformed packet is logged and does
		// not escape into the subscription.
		Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, message) -> {
			try {
				PlayerConnectPacket connectPacket = PlayerConnectPacket.deserialize(message);
				// Ids with no live session on this proxy are dropped, and the Set removes
				// duplicates.
				Set<Session> sessions = connectPacket.getSessionIds().stream()
						.map(Session::getSession)
						.filter(Objects::nonNull)
						.collect(Collectors.toSet());
				// Unknown server names are filtered out and the list keeps the packet's order.
				if (!sessions.isEmpty()) {
					//получаем сервера в порядке подключения
					List<ServerInfo> servers = connectPacket.getServers().stream()
							.map(BungeeCord.getInstance()::getServerInfo)
							.filter(Objects::nonNull)
							.collect(Collectors.toList());

					//перемещаем игроков
					sessions.forEach(session -> connect(servers, session));
				}
			} catch (Exception e) {
				log.severe("Ошибка обработки пакета перемещения игрока между серверами");
				e.printStackTrace();
			}
		}, PlayerConnectPacket.CHANNEL);
	}

	/**
	 * An empty list does nothing. A single server connects directly, with no queue, no metadata
	 * and no Redis key.
	 */
	public void connect(Collection<ServerInfo> servers, Session session) {
		if (servers.isEmpty()) {
			return;
		}
		if (servers.size() == 1) {
			ServerInfo server = servers.iterator().next();
			session.getPlayer().connect(server);
			return;
		}
		log.info("Перемещаем игрока " + session.getName() + " по очереди по серверам: " + servers);

		// The Redis write runs off the calling thread, and the key is set before the first move is
		// started.
		AsyncScheduler.run(() -> {
			Redis.getJedis().set("duplicate_check_bypass:" + session.getId(), "true", "EX", 60);

			// The player's current server becomes the queue's expected position. Passing the same
			// value to next() makes the first check succeed, even when both values are null.
			Server server = session.getPlayer().getServer();
			ServerInfo info = server == null ? null : server.getInfo();
			connectNext(new ConnectServers(session, servers.iterator(), info), info);
		});
	}

	private void connectNext(ConnectServers connect, ServerInfo serverInfo) {
		connect.next(serverInfo);
	}

	@EventHandler
	public void on(ServerSwitchEvent event) {
		// This is null when no queue is running for the player, so ordinary switches are ignored.
		ConnectServers connect = (ConnectServers) Session.getSession(event.getPlayer()).getMetadata("connect_servers");
		if (connect != null) {
			Server server = event.getPlayer().getServer();
			connectNext(connect, server == null ? null : server.getInfo());
		}
	}

	/**
	 * Holds one player's queue: current is the server the player should now be on, and it yields
	 * the remaining targets.
	 */
	private static class ConnectServers {
		private ServerInfo current;

		private final Iterator<ServerInfo> it;
		private final Session session;

		public ConnectServers(Session session, Iterator<ServerInfo> it, ServerInfo current) {
			this.session = session;
			this.it = it;
			this.current = current;

			this.session.setMetadata("connect_servers", this);
		}

		/**
		 * Example with queue [A,B] and the player on L: next(L) sends the player to A; the switch
		 * to A sends them to B; the switch to B finds the iterator empty and finishes. If a switch
		 * lands on any server other than current, the queue also ends.
		 */
		private void next(ServerInfo server) {
			if (!it.hasNext() || !Objects.equals(current, server)) {
				done();
				return ;
			}

			current = it.next();
			log.info("Перемещаем игрока " + session.getName() + " на следующий сервер из очереди: " + current);
			session.getPlayer().connect(current);
		}

		private void done() {
			log.info("Закончили очередь перемещения игрока " + session.getName());
			// Clearing the metadata stops later switches from advancing this queue.
			session.setMetadata("connect_servers", null);
			AsyncScheduler.run(() -> Redis.getJedis().del("duplicate_check_bypass:" + session.getId()));
		}
	}

}
