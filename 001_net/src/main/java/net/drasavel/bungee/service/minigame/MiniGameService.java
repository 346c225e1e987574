/*
 * Runs the minigame matchmaking queue, but only on the proxy whose name matches the configured
 * working-bungee value. onEnable builds game groups from server groups prefixed "minigame_", loads
 * each server's maps from the Redis keys "minigame:*", subscribes the Redis channels and starts a
 * QueueTimer every 5 seconds. Queue requests add, replace or remove PlayGame entries in playGames,
 * and every change made in this class holds playGamesLock. Party changes and player quits drop
 * entries led by that id. startGame publishes a create request, and the create-reply handler then
 * moves the players or tells them the server is unavailable.
 */
package net.drasavel.bungee.service.minigame;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BinaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.service.party.PartyService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.MiniGameData;
import net.drasavel.core.api.MiniGameMap;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.Party;
import net.drasavel.core.api.PlayerConnectPacket;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.service.bukkitserver.BukkitServerGroup;
import net.drasavel.core.util.RedisChatMessage;
import net.drasavel.core.util.Try;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Response;

import ua.lokha.jediswrapper.JedisPipeline;
import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class MiniGameService extends ConfigurableService
{
	private static final Logger log = Logger.getLogger(MiniGameService.class.getName());
	private static final JsonParser parser = new JsonParser();

	@Autowired
	private PartyService partyService;
	/**
	 * Groups built by onEnable, each holding its servers by name, with the servers' map tables
	 * filled from Redis; the set is cleared and rebuilt on every enable.
	 */
	private final Set<GameGroup> activeGroups = new HashSet<>();
	@Autowired
	private PlayerService playerService;
	@Autowired
	private OnlinePlayerService onlinePlayerService;
	@Autowired
	private BukkitServerService serverService;
	// Очередь игроков, ищущих игру
	private final Object playGamesLock = new Object();
	/**
	 * Holds at most one entry per party leader, because every add first removes any entry led by
	 * the same id.
	 */
	private final Set<PlayGame> playGames = new HashSet<>();
	/**
	 * Rolling wait-time samples per group, filled by startGame and read by getAvgSeconds for the
	 * estimate shown to queued players.
	 */
	private final Map<GameGroup, SearchTime> searchTimeMap = new HashMap<>();
	/**
	 * Handle of the QueueTimer task, cancelled in onDisable.
	 */
	private ScheduledFuture<?> timer;
	private JedisPubSubListener gameGroupListener;
	private JedisPubSubListener partyAdd;
	private JedisPubSubListener partyUpdate;
	private JedisPubSubListener partyRemove;
	private JedisPubSubListener sessionQuit;
	private JedisPubSubListener miniGameCreateRequest;
	private JedisPubSubListener miniGameCreateResponse;

	/**
	 * Проверяет, должны ли мы работать в этом bungee
	 */
	private boolean isWorkingBungee;
	/**
	 * Created anew in each onEnable on every proxy, including proxies that do not run the queue.
	 */
	private GameServerBalancer serverBalancer;

	@Override
	public String getConfigName()
	{
		return "minigame";
	}

	/**
	 * Restarts the service so a changed working-bungee value or server list takes effect;
	 * onDisable still uses isWorkingBungee from the previous enable, so it only tears down what
	 * that enable set up.
	 */
	@Override
	public void afterConfigReload()
	{
		onDisable();
		onEnable();
	}

	@PostConstruct
	public void onEnable()
	{
		serverBalancer = new DefaultGameServerBalancer(serverService);
		activeGroups.clear();

		Config config = getConfig();

		// Only the proxy whose CURRENT_SERVER_NAME equals this value runs the queue; every other
		// proxy only builds the balancer.
		String workingBungee = config.getOrSet("working-bungee", "production-1");

		isWorkingBungee = ServerUtils.CURRENT_SERVER_NAME.equals(workingBungee);

		// сбор информации по игровым серверам каждой группы
		if (isWorkingBungee)
		{
			for (BukkitServerGroup serverGroup : serverService.getGroups())
			{
				if (serverGroup.getName().startsWith("minigame_"))
				{
					// For example, "minigame_bedwars" becomes a group named "bedwars".
					GameGroup group = new GameGroup(StringUtils.removeStart(serverGroup.getName(), "minigame_"));

					for (BukkitServer type : serverService.getServers(serverGroup.getName()))
					{
						group.getGroupServers().put(type.getName(), new GameServer(type.getName()));
					}

					activeGroups.add(group);
				}
			}

			// Groups must be built first, because both loadMiniGames and the game-group listener
			// look up servers in activeGroups.
			loadMiniGames();
			subscribeHandlers();
			// First run comes after 5 seconds, then every 5 seconds.
			timer = AsyncScheduler.timer(new QueueTimer(this), 5, 5, TimeUnit.SECONDS);
		}
	}

	@PreDestroy
	public void onDisable()
	{
		// Other proxies subscribed and scheduled nothing, so there is nothing to release.
		if (isWorkingBungee)
		{
			BungeeUtils.cancelTask(timer);
			unsubscribeHandlers();
		}
	}

	private void subscribeHandlers()
	{
		// Обрабатываем поступившие ивенты о состоянии игрового сервера
		gameGroupListener = Redis.getJedis().subscribe((channel, message) ->
		{
			log.info("Получили сообщение: " + message);
			MiniGameData miniGameData = MiniGameData.fromJSON(message);

			if (miniGameData != null)
			{
				// Finds the group owning the reporting server; a server outside every minigame_
				// group is logged and skipped.
				GameGroup group = activeGroups.stream()
						.filter(gameGroup -> gameGroup.hasServer(miniGameData.getServerName()))
						.findFirst().orElse(null);

				if (group == null)
				{
					log.severe(String.format("У сервера %s нет группы, обработать его данные невозможно!", miniGameData.getServerName()));
					return;
				}

				GameServer server = group.getServer(miniGameData.getServerName());

				// Maps are keyed by name, so a repeated report replaces the data for the same map,
				// while maps missing from the new report stay.
				miniGameData.getMaps().forEach(miniGameMap -> server.getMiniGames().put(miniGameMap.getMapName(), miniGameMap));
			}
		}, "game-group-listener");

		// Удаляем партию в очереди при изменении партии
		partyAdd = Redis
				.getJedis()
				.subscribe((channel, message) -> removeIfQueuedOnPartyChange(Integer.parseInt(message)), "party.add");

		partyUpdate = Redis
				.getJedis()
				.subscribe((channel, message) -> removeIfQueuedOnPartyChange(Integer.parseInt(message)), "party.update");

		partyRemove = Redis
				.getJedis()
				.subscribe((channel, message) -> removeIfQueuedOnPartyChange(Integer.parseInt(message)), "party.remove");
		// A quitting player's entry is dropped silently, without the message that party changes
		// send.
		sessionQuit = Redis
				.getJedis()
				.subscribe((channel, message) -> removeIfQueued(Integer.parseInt(message)), "user.quit");

		// Обрабатываем запрос на создание мини игры
		miniGameCreateRequest = Redis.getJedis().subscribe((channel, message) ->
		{
			// The whole request runs under the lock, so the find, remove and decide steps on
			// playGames cannot interleave with other requests or removals.
			synchronized (playGamesLock) {

				log.info(String.format("Получили запрос на добавление в очередь: %s", message));

				PlayGameCreateRequest request = PlayGameCreateRequest.fromJSON(message);

				if (request == null)
				{
					return;
				}

				if (request.getSearchGroup() != null) {
					GameGroup group = getGroup(request.getSearchGroup());
					// A group counts as unusable when it is unknown, when none of its servers has
					// a status, or when no server has announced any map.
					if (group == null || isUnavailable(group) || getMapNames(group).isEmpty())
					{
						RedisChatMessage groupUnavailable = new RedisChatMessage(Collections.singletonList(request.getPlayerId()), "minigame.game_group_unavailable");
						AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", groupUnavailable.asJSON()));
						return;
					}

					// Удаляем партию в очереди или создаем новую
					PlayGame check = playGames.stream().filter(playGame -> playGame.getParty().getLeaderId() == request.getPlayerId()).findFirst().orElse(null);

					// Removing first makes a repeated request a toggle: the same group means
					// leaving the queue, and a different group replaces the old entry.
					playGames.remove(check);

					if (check != null && check.getRequestedGroup().equals(group))
					{
						RedisChatMessage leftQueue = new RedisChatMessage(Collections.singletonList(request.getPlayerId()), "minigame.you_left_queue");
						AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", leftQueue.asJSON()));
					}
					else
					{

						// Requested names go through group.getMap and are replaced by the stored
						// map names, so names for which getMap returns null are dropped and
						// duplicates collapse; an empty list means any map.
						List<String> searchMaps = request.getMaps() != null
								? Arrays.stream(request.getMaps())
										.map(group::getMap)
										.filter(Objects::nonNull)
										.map(MiniGameMap::getMapName)
										.distinct()
										.collect(Collectors.toList())
								: Collections.emptyList();
						log.info(String.format("Верифицировали %d карт для поиска игр: %s, isEmpty: %s", searchMaps.size(), searchMaps, searchMaps.isEmpty()));

						// The party arrives in a callback, and each branch runs on AsyncScheduler
						// and takes playGamesLock again before touching playGames.
						partyService.getParty(request.getPlayerId(), party ->
						{
							if (party == null)
							{
								AsyncScheduler.run(() ->
								{
									PlayerData playerData = playerService.getPlayer(request.getPlayerId());
									// A lone player is queued as a party of one that they lead, so
									// lookups by leader work the same for solo and party entries.
									Party fakeParty = new Party(request.getPlayerId());
									PlayGame game = new PlayGame(fakeParty, group, searchMaps);
									game.setPartyLang(playerData.getLang());
									synchronized (playGamesLock) {
										// Also removes any entry for the same leader that another
										// request added between the outer lock being released and
										// this task running.
										playGames.removeIf(queued -> queued.getParty().getLeaderId() == request.getPlayerId());
										playGames.add(game);
									}

									String anyMap = Message.getTranslation("minigame.any_map", playerData.getLang());

									RedisChatMessage queueCreated = new RedisChatMessage(
											Collections.singletonList(request.getPlayerId()),
											"minigame.queue_created",
											"{maps}",
											searchMaps.isEmpty() ? anyMap : String.join(", ", searchMaps),
											"{size}",
											String.valueOf(calcCountPlayersByGroup(group)),
											"{time}",
											TimeUtils.displaySecond(getAvgSeconds(group), playerData.getLang())
									);
									Redis.getJedis().publish("minigame.message.send", queueCreated.asJSON());
								});
							}
							else
							{
								// игрок состоит в партии
								AsyncScheduler.run(() ->
								{
									Map<Integer, OnlinePlayer> players = onlinePlayerService.getPlayers(party.getMembers());

									Set<String> serverNames = getGameServers().stream().map(GameServer::getName).collect(Collectors.toSet());

									// Refuses to queue when any online member is already on a
									// server of any minigame group; members with no server name
									// are ignored.
									if (
											players.values().stream()
											.map(OnlinePlayer::getBukkitServerName)
											.filter(Objects::nonNull)
											.anyMatch(serverNames::contains)
									)
									{
										RedisChatMessage info = new RedisChatMessage(Collections.singletonList(request.getPlayerId()), "minigame.members_splitted");
										AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", info.asJSON()));
										return;
									}

									PlayGame game = new PlayGame(party, group, searchMaps);
									// The entry's language is the one most common among the online
									// members.
									game.setPartyLang(getLang(players.values()));
									synchronized (playGamesLock) {
										playGames.removeIf(queued -> queued.getParty().getLeaderId() == request.getPlayerId());
										playGames.add(game);
									}

									// Messages to the requester use the leader's own language,
									// while partyLang holds the majority language.
									Lang langLeader = players.get(request.getPlayerId()).getPlayerData().getLang();
									String anyMap = Message.getTranslation("minigame.any_map", langLeader);

									RedisChatMessage queueCreated = new RedisChatMessage(
											Collections.singletonList(request.getPlayerId()),
											"minigame.queue_created",
											"{maps}",
											searchMaps.isEmpty() ? anyMap : String.join(", ", searchMaps),
											"{size}",
											String.valueOf(calcCountPlayersByGroup(group)),
											"{time}",
											TimeUtils.displaySecond(getAvgSeconds(group), langLeader)
									);
									AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", queueCreated.asJSON()));
								});
							}
						});
					}
				} else {
					// Without a group the request means leave; a player not queued as a leader is
					// shown the available group names instead.
					if (removeIfQueued(request.getPlayerId())) {
						RedisChatMessage leftQueue = new RedisChatMessage(Collections.singletonList(request.getPlayerId()), "minigame.you_left_queue");
						AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", leftQueue.asJSON()));
						return;
					} else {
						RedisChatMessage provideGroup = new RedisChatMessage(Collections.singletonList(request.getPlayerId()), "minigame.provide_group", "{available}", String.join("§f, ", getGameGroupNames()));
						AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", provideGroup.asJSON()));
					}
				}

			}
		}, "minigame.queue-request");

		// Обрабатываем ответ с игрового сервера, что минигра была создана
		miniGameCreateResponse = Redis.getJedis().subscribe((channel, message) ->
		{
			log.info("Получили ответ, миниигра была создана");

			// The reply carries targetServer and a players array of ids; only the ids in that
			// array are moved or notified.
			JsonObject object = parser.parse(message).getAsJsonObject();
			String targetServer = object.get("targetServer").getAsString();

			JsonArray playerArray = object.get("players").getAsJsonArray();

			Set<Integer> players = new HashSet<>();

			playerArray.forEach(jsonElement -> players.add(jsonElement.getAsInt()));

			// A null status is treated as the target server being offline.
			if (serverService.getStatus(targetServer) != null)
			{
				log.info(String.format("Сервер активен, отправляем игроков: %s", players));
				PlayerConnectPacket playerConnectPacket = new PlayerConnectPacket(new IntOpenHashSet(players), Collections.singleton(targetServer) );
				AsyncScheduler.run(() -> Redis.getJedis().publish(PlayerConnectPacket.CHANNEL, playerConnectPacket.serialize()));
			}
			else
			{
				log.info(String.format("Сервер недоступен для игры, игроки, которые не смогли войти: %s", players));
				RedisChatMessage serverUnavailable = new RedisChatMessage(players, "minigame.server_unavailable");
				AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", serverUnavailable.asJSON()));
			}
		}, "minigame.create_reply");
	}

	/**
	 * Проверяет, что никакой сервер данной группы не доступен
	 */
	public boolean isUnavailable(GameGroup gameGroup)
	{
		// allMatch on an empty stream is true, so a group with no servers also counts as
		// unavailable.
		return gameGroup.getGroupServers().keySet().stream().allMatch(serverName -> serverService.getStatus(serverName) == null);
	}

	/**
	 * Publishes one create request for the session's map and every member of every queued party,
	 * then records how long each entry waited; the game server answers on "minigame.create_reply".
	 * For example, checkTime 70000 and startTime 10000 record 60 seconds.
	 */
	public void startGame(final GameSession gameSession, String targetServer, long checkTime)
	{
		log.info("Запускаем игру для: " + gameSession.getCurrentMap().getMapName());

		JsonObject message = new JsonObject();
		message.addProperty("targetServer", targetServer);
		message.addProperty("mapName", gameSession.getCurrentMap().getMapName());
		JsonArray playerIds = new JsonArray();

		gameSession.getPlayGames()
				.stream()
				.flatMap(playGame -> playGame.getParty().getMembers().stream())
				.forEach(playerIds::add);

		message.add("players", playerIds);

		log.info(String.format("Отправляем запрос на создание игры: %s", message.toString()));

		AsyncScheduler.run(() ->
		{
			Redis.getJedis().publish("minigame.create_request", message.toString());
		});

		SearchTime searchTime = searchTimeMap.computeIfAbsent(gameSession.getGameGroup(), key -> new SearchTime());

		for (PlayGame playGame : gameSession.getPlayGames())
		{
			searchTime.addValue((int) ((checkTime - playGame.getStartTime()) / 1000));
		}
	}

	/**
	 * Возвращает ожидаемое среднее время по сессиям в данной группе
	 */
	public int getAvgSeconds(GameGroup gameGroup)
	{
		// Creates an empty tracker on first use, which reports the 600-second default.
		return searchTimeMap.computeIfAbsent(gameGroup, key -> new SearchTime()).getAvgSeconds();
	}

	/**
	 * Counts players, not entries: a party of 3 plus a solo player gives 4.
	 */
	private int calcCountPlayersByGroup(GameGroup group)
	{
		return playGames.stream()
				.filter(playGame -> playGame.getRequestedGroup().equals(group))
				.mapToInt(value -> value.getParty().getMembers().size())
				.sum();
	}

	/**
	 * Удаляем очередь для партии, где ее лидером выступает сессия с заданным ID
	 */
	public void removeIfQueuedOnPartyChange(int sessionId)
	{
		// Each removed entry notifies all its party members, unlike removeIfQueued, which removes
		// silently.
		synchronized (playGamesLock) {
			playGames.removeIf(playGame ->
			{
				boolean remove = playGame.getParty().getLeaderId() == sessionId;

				if (remove)
				{
					RedisChatMessage removed = new RedisChatMessage(playGame.getParty().getMembers(), "minigame.removed_from_queue");
					AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.message.send", removed.asJSON()));
				}

				return remove;
			});
		}
	}

	private void unsubscribeHandlers()
	{
		Redis.getJedis().unsubscribe(gameGroupListener);
		Redis.getJedis().unsubscribe(partyAdd);
		Redis.getJedis().unsubscribe(partyUpdate);
		Redis.getJedis().unsubscribe(partyRemove);
		Redis.getJedis().unsubscribe(sessionQuit);
		Redis.getJedis().unsubscribe(miniGameCreateRequest);
		Redis.getJedis().unsubscribe(miniGameCreateResponse);
	}

	private void loadMiniGames()
	{
		// загружаем миниигры из Redis
		log.info("Загрузка миниигр из Redis...");

		// KEYS scans the whole keyspace for the pattern, then all values are read in one pipeline.
		Set<String> keys = Redis.getJedis().keys("minigame:*");

		Try.ignore(() ->
		{
			try (JedisPipeline pipeline = Redis.getJedis().pipelined())
			{
				Set<Response<String>> miniGames = new HashSet<>(keys.size());
				for (String key : keys)
				{
					miniGames.add(pipeline.get(key));
				}
				// Pipelined Responses can only be read after sync.
				pipeline.sync();

				miniGames
						.stream()
						.map(Response::get)
						.map(MiniGameData::fromJSON)
						.filter(Objects::nonNull)
						.forEach(miniGameData ->
				{
					// Same group lookup and map merge as the game-group listener.
					GameGroup group = activeGroups.stream()
							.filter(gameGroup -> gameGroup.hasServer(miniGameData.getServerName()))
							.findFirst().orElse(null);

					if (group == null)
					{
						log.severe(String.format("У сервера %s нет группы, обработать его данные невозможно!", miniGameData.getServerName()));
						return;
					}

					GameServer server = group.getServer(miniGameData.getServerName());

					miniGameData.getMaps().forEach(miniGameMap -> server.getMiniGames().put(miniGameMap.getMapName(), miniGameMap));
				});
			}
		});
	}

	public GameGroup getGroup(String name)
	{
		// Case-insensitive match returning the first hit, or null when no group has the name.
		return activeGroups.stream().filter(gameGroup -> gameGroup.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public Set<GameServer> getGameServers()
	{
		return activeGroups.stream()
				.flatMap(gameGroup -> gameGroup.getGroupServers().values().stream())
				.collect(Collectors.toSet());
	}

	/**
	 * Удаляет из очереди, возвращает успешность удаления
	 */
	public boolean removeIfQueued(int sessionId)
	{
		// Returns true only when an entry led by this id existed; entries where the id is just a
		// member stay.
		synchronized (playGamesLock) {
			return playGames.removeIf(playGame -> playGame.getParty().getLeaderId() == sessionId);
		}
	}

	private Lang getLang(Collection<OnlinePlayer> partyMembers)
	{
		// Подсчитываем часто встречающийся язык
		List<Lang> langs = partyMembers.stream().map(onlinePlayer -> onlinePlayer.getPlayerData().getLang()).collect(Collectors.toList());

		// maxBy keeps the earlier element on a tie, so among equally common languages the first in
		// the members' order wins; with no members the result is RU.
		return langs.stream()
				.reduce(BinaryOperator.maxBy(Comparator.comparingInt(o -> Collections.frequency(langs, o))))
				.orElse(Lang.RU);
	}

	public List<String> getGameGroupNames()
	{
		return activeGroups.stream().map(GameGroup::getName).collect(Collectors.toList());
	}

	public List<String> getMapNames(GameGroup group)
	{
		// Lists every server's map names, so a map present on two servers appears twice.
		return group.getGroupServers().values()
				.stream()
				.flatMap(server -> server.getMiniGames().keySet().stream())
				.collect(Collectors.toList());
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<GameGroup> getActiveGroups()
	{
		return activeGroups;
	}

	/**
	 * Code outside this class that reads or changes the set from getPlayGames should hold this
	 * lock, as every change inside this class does.
	 */
	public Object getPlayGamesLock()
	{
		return playGamesLock;
	}

	public Set<PlayGame> getPlayGames()
	{
		return playGames;
	}

	/**
	 * Класс для отслеживания среднего времени нахождения в очереди
	 */
	private static class SearchTime
	{
		/**
		 * Holds at most the 20 newest samples, oldest first.
		 */
		private final LinkedList<Integer> seconds;

		public SearchTime()
		{
			this.seconds = new LinkedList<>();
		}

		public void addValue(int seconds)
		{
			// Drops the oldest before adding, so after 25 values only the last 20 count.
			while (this.seconds.size() >= 20)
			{
				this.seconds.removeFirst();
			}

			this.seconds.add(seconds);
		}

		public int getAvgSeconds()
		{
			// The cast rounds down, so samples 30 and 45 average 37.5 and give 37; with no samples
			// the result is 600.
			return (int) seconds.stream().mapToInt(value -> value).average().orElse(600);
		}
	}

    /**
     * Returns the balancer created by the last onEnable.
     */
    public GameServerBalancer getServerBalancer() {
        return serverBalancer;
    }
}
