package net.drasavel.bungee.service.onlineplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BungeeServerService;
import net.drasavel.core.api.BungeeServerStatus;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.service.onlineplayer.OnlinePlayerUtils;
import net.maxim724.event.api.method.Subscribe;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import ua.lokha.jediswrapper.JedisPipeline;
import ua.lokha.jediswrapper.JedisTransaction;

@Service
public class BungeeOnlinePlayerService implements Listener {

	private static final Logger log = Logger.getLogger(BungeeOnlinePlayerService.class.getName());

	@Autowired
	private BungeeServerService bungeeService;

	@Getter
	private ScheduledFuture<?> cleanTimer;

	@Subscribe
	public void on(AfterServerStartupEvent event) {
		cleanRedisBungee();
	}

	/**
	 * Вызывается после того, как происходит авторизация сессии
	 * <p>Записывает данные игрока в редис и оповещает о входе</p>
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void on(SessionPostAuthorizationEvent event) {

		// Сессия, к которой работаем
		Session session = event.getSession();

		AsyncScheduler.run(() -> {
			// Начинаем редис транзакцию
			try (JedisTransaction transaction = Redis.getJedis().multi()){
				String domain = OnlinePlayerUtils.getDomain(session.getId());
				transaction.set(domain + "playerData", OnlinePlayerUtils.PLAYER_DATA_TYPE_ADAPTER.toJson(session.getPlayerData()));
				transaction.set(domain + "bungee", ServerUtils.CURRENT_SERVER_NAME);
				transaction.publish("user.join", String.valueOf(session.getId()));
				// The writes and the join notice are applied together, so a subscriber to
				// "user.join" finds the player data already present.
				transaction.exec();
			}
		});
	}

	/**
	 * With HIGHEST, this handler runs after other handlers of the disconnect event.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(PlayerDisconnectEvent event) {

		// Соответствующая сессия
		Session session = Session.getSession(event.getPlayer());

		// Если не авторизован - уходим
		if (!session.isAuthorized()) {
			// An unauthorized session was never written to Redis, so there is nothing to delete.
			return;
		}

		AsyncScheduler.run(() -> {
			// Создаём редис пайплайн
			try (JedisPipeline pipeline = Redis.getJedis().pipelined()){
				String domain = OnlinePlayerUtils.getDomain(session.getId());
				// Commands are sent in order, so the deletes go out before the "user.quit" notice.
				deleteSession0(pipeline, domain);
				pipeline.publish("user.quit", String.valueOf(session.getId()));
			}
		});
	}

	@EventHandler
	public void on(ServerSwitchEvent event) {

		// Соответствующая сессия
		Session session = Session.getSession(event.getPlayer());

		// Текущий сервер, на котором игрок теперь находится
		Server server = event.getPlayer().getServer();

		// Если сервера не существует или игрок не авторизован - уходим
		if (server == null || !session.isAuthorized()) {
			return;
		}

		// Сохраняем текущий игрока в редис под новым сервером
		AsyncScheduler.run(() -> {
			try (JedisPipeline pipeline = Redis.getJedis().pipelined()){
				pipeline.set(OnlinePlayerUtils.getDomain(session.getId()) + "server", server.getInfo().getName());
				pipeline.publish("user.switch", String.valueOf(session.getId()));
			}
		});
	}

	/**
	 * Очистка устаревших записей игроков в redis
	 * <p>Регулярно удаляет из redis записи игроков, которых нет на текущей бунге,
	 * а также записи игроков с выключенных бунг.</p>
	 * <p>Проверяются только бунги с той же версией обновления, что и у этого сервера.</p>
	 */
	public void cleanRedisBungee() {
		// Устанавливаем версию обновления на этом сервере
		Redis.getJedis().set("user-updater:" + ServerUtils.CURRENT_SERVER_NAME + ":version", "3");

		// Запускаем таймер
		cleanTimer = AsyncScheduler.timer(() -> {

			// Получаем все ключи бунг из редиса, с которыми связаны игроки
			Set<String> keys = Redis.getJedis().keys("user:*:bungee");

			// Список сессий, которые находятся на текущем сервере
			List<String> currentBungeeStringIds = Session.getSessions().stream()
					.map(session -> String.valueOf(session.getId()))
					.collect(Collectors.toList());

			// Ключ - это название сервера, значения - список id возможных игроков
			Map<String, Set<String>> redisBungeeStringIds = new HashMap<>();

			// Создаём редис пайплайн
			try (JedisPipeline pipeline = Redis.getJedis().pipelined()){

				// Ответы
				Map<String, Response<String>> responseMap = new HashMap<>();

				// Добавляем запросы
				for (String key : keys) {
					responseMap.put(key, pipeline.get(key));
				}

				// Применяем запросы
				pipeline.sync();

				// Группируем идишники из редиса по серверам
				responseMap.forEach((key, response) -> {
					String bungeeName = response.get();
					// Ids are grouped by the value stored in their "bungee" key.
					Set<String> redisStringIds = redisBungeeStringIds.computeIfAbsent(bungeeName, mapKey -> new HashSet<>());
					redisStringIds.add(StringUtils.substringBetween(key, "user:", ":bungee"));
				});
			}

			// Создаём редис пайплайн
			try (JedisPipeline pipeline = Redis.getJedis().pipelined()){
				// Ответы
				Map<String, Response<String>> responseMap = new HashMap<>();

				// Добавляем запросы
				for (String bungeeName : redisBungeeStringIds.keySet()) {
					// This needs the server names gathered by the first pipeline, so the two
					// batches cannot be merged.
					responseMap.put(bungeeName, pipeline.get("user-updater:" + bungeeName + ":version"));
				}

				// Применяем запросы
				pipeline.sync();

				// Проверяем версии
				responseMap.forEach((bungeeName, response) -> {
					String version = response.get();
					// A server is checked only if it has written the same version marker "3"; a
					// missing marker reads as null and also drops that server from the check.
					if (!Objects.equals(version, "3")) {
						// Сервер с другой версией не проверяем
						redisBungeeStringIds.remove(bungeeName);
					}
				});
			}


			// Проверяем на текущем сервере
			{
				// Список пользователей на текущем сервере, которые записаны в редисе
				Set<String> currentRedisStringIds = redisBungeeStringIds.computeIfAbsent(ServerUtils.CURRENT_SERVER_NAME, mapKey -> new HashSet<>());

				// Убираем тех, кто действительно находится на этом сервере
				currentRedisStringIds.removeAll(currentBungeeStringIds);

				// Если не пусто, удаляем
				if (!currentRedisStringIds.isEmpty()) {
					log.severe("В redis есть " + currentRedisStringIds.size() + " есть юзеров, которых на текущей бунге нет, удаляем их: " + currentRedisStringIds);
					try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
						for (String name : currentRedisStringIds) {
							deleteSession0(pipeline, OnlinePlayerUtils.getDomain(name));
						}
					}
				}
			}

			// Проверяем на других серверах
			redisBungeeStringIds.forEach((bungeeName, stringIds) -> {

				// Если список пуст - не проверяем
				if (stringIds.isEmpty()) {
					return;
				}

				// Текущий сервер уже проверен в другом блоке
				if (ServerUtils.CURRENT_SERVER_NAME.equals(bungeeName)) {
					// The current server's entries were already handled above, and its set may now
					// be empty.
					return;
				}

				// Получаем статус бунги
				BungeeServerStatus status = bungeeService.getStatus(bungeeName);

				// Нет статуса - считаем, что сервер выключен, следовательно мы удаляем всю инфу, которая его касается
				if (status == null) {
					log.severe("В redis есть " + stringIds.size() + " есть юзеров, которые находятся на выключенной бунге " + bungeeName + ", удаляем их: " + stringIds);
					try (JedisPipeline pipeline = Redis.getJedis().pipelined()){
						for (String stringId : stringIds) {
							deleteSession0(pipeline, OnlinePlayerUtils.getDomain(stringId));
						}
					}
				}
			});

		}, 2, 2, TimeUnit.MINUTES);
	}

	/**
	 * Удалить сессию и все связанные с ней данные с помощью предоставленного пайплайна
	 */
	private void deleteSession0(Pipeline pipeline, String domain) {
		// Every per-player key must be listed here, or it survives logout and cleanup.
		pipeline.del(
				domain + "id",
				domain + "name",
				domain + "bungee",
				domain + "server",
				domain + "lang",
				domain + "playerData"
		);
	}
}
