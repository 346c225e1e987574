/*
 * Spring service that caches player records from the players table in two Caffeine caches, one
 * keyed by name and one by id. Each cache holds at most 5,000 entries for five minutes after a
 * write. Each cache's loader pushes what it loads into the other cache through AsyncScheduler, so
 * a lookup by either key warms both. Unknown players are stored as the ABSENT sentinel, and every
 * public getter passes results through transformAbsent so callers see null instead. At startup,
 * onEnable loads the setting options into a map that is read by id or by key.
 */
package net.drasavel.core.service.player;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.SQL;

import org.jetbrains.annotations.NotNull;
import org.jooq.Record;
import org.jooq.Result;
import org.springframework.stereotype.Service;

@Service
public class DefaultPlayerService implements PlayerService
{
	/**
	 * Assigned in onEnable, so getInstance returns null until Spring has run the PostConstruct
	 * method.
	 */
	private static DefaultPlayerService instance;
	/**
	 * Caffeine does not cache a null loader result, so this shared instance stands in for "no such
	 * player" and lets misses be cached too. It is recognised by reference, not by equals.
	 */
	public static final PlayerData ABSENT = new PlayerData();

	private final LoadingCache<String, PlayerData> cacheNames =
			Caffeine.newBuilder()
					.maximumSize(5_000)
					.expireAfterWrite(5, TimeUnit.MINUTES)
					.build(new PlayerServiceNameCacheLoader(this));

	private final LoadingCache<Integer, PlayerData> cacheIds =
			Caffeine.newBuilder()
					.maximumSize(5_000)
					.expireAfterWrite(5, TimeUnit.MINUTES)
					.build(new PlayerServiceIdCacheLoader(this));


	/**
	 * Maps setting option id to option key. It is filled only in onEnable.
	 */
	private final HashMap<Integer, String> settings = new HashMap<Integer, String>();

	@PostConstruct
	private void onEnable()
	{
		instance = this;

		Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players_settings_option`");

		records.forEach(rec ->
		{
			int optionId = rec.get("id", Integer.class);
			String optionKey = rec.get("key", String.class);
			settings.put(optionId, optionKey);
		});
	}

	@Override
	public PlayerData getPlayer(String playerName)
	{
		return transformAbsent(cacheNames.get(playerName));
	}

	@Override
	public void removeCache(int playerId)
	{
		// The entry is read before it is invalidated so that its name key can be dropped as well.
		// getIfPresent does not load, so if the id is not cached, any name entry stays.
		PlayerData playerData = transformAbsent(cacheIds.getIfPresent(playerId));

		cacheIds.invalidate(playerId);

		if (playerData != null)
		{
			cacheNames.invalidate(playerData.getName());
		}
	}

	@Override
	public void removeCache(String playerName)
	{
		// The mirror of the id variant: an uncached name leaves any id entry in place.
		PlayerData playerData = transformAbsent(cacheNames.getIfPresent(playerName));

		cacheNames.invalidate(playerName);

		if (playerData != null)
		{
			cacheIds.invalidate(playerData.getId());
		}
	}


	@Override
	public PlayerData getPlayer(int playerId)
	{
		return transformAbsent(cacheIds.get(playerId));
	}

	public void updateNameCache(Collection<PlayerData> players)
	{
		// The puts run later on AsyncScheduler, not within the caller's load. ABSENT entries are
		// filtered out because they carry no usable name.
		AsyncScheduler.run(() -> players.stream()
				.map(DefaultPlayerService::transformAbsent)
				.filter(Objects::nonNull)
				.forEach(playerData -> cacheNames.put(playerData.getName(), playerData)));
	}

	public void updateIdCache(Collection<PlayerData> players)
	{
		AsyncScheduler.run(() -> players.stream()
				.map(DefaultPlayerService::transformAbsent)
				.filter(Objects::nonNull)
				.forEach(playerData -> cacheIds.put(playerData.getId(), playerData)));
	}

	public PlayerData recordToPlayerData(Record record)
	{
		return new PlayerData(
				record.get("id", int.class),
				record.get("name", String.class),
				Lang.indexOf(record.get("lang", int.class)),
				record.get("last_online", long.class),
				record.get("registration", long.class),
				record.get("seconds_online", int.class),
				record.get("region", String.class),
				record.get("last_ip", String.class),
				record.get("reg_ip", String.class),
				record.get("email", String.class),
				record.get("version", int.class),
				record.get("reg_version", int.class),
				record.get("auto_login", boolean.class),
				record.get("premium", boolean.class),
				record.get("last_server_ip", String.class),
				record.get("reg_server_ip", String.class),
				record.get("last_client_settings", String.class),
				record.get("reg_client_settings", String.class)
		);
	}

	@Override
	public Map<Integer, PlayerData> getPlayers(Collection<Integer> playerIds)
	{
		// getAll loads every missing id in one loadAll call. transformValues returns a lazy view,
		// so ABSENT appears as a null value each time an entry is read.
		return Maps.transformValues(cacheIds.getAll(playerIds), DefaultPlayerService::transformAbsent);
	}

	@Override
	public List<PlayerData> getPlayersByIp(@NotNull String ip)
	{
		Result<Record> players = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `last_ip`=?", ip);
		return players.map(this::recordToPlayerData);
	}

	@Override
	public List<PlayerData> getPlayersByStartsWithName(String prefix, int limit)
	{
		Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `name` LIKE ? LIMIT ?", prefix + "%", limit);
		return records.map(this::recordToPlayerData);
	}

	public static PlayerData transformAbsent(PlayerData playerData)
	{
		if (playerData == ABSENT)
		{
			return null;
		}
		return playerData;
	}

	public String getSettingNameByID(int id)
	{
		return settings.get(id);
	}

	public int getSettingIDByName(String optionName)
	{
		// Scans the settings linearly. Optional.get throws NoSuchElementException when no option
		// has that key.
		return settings.entrySet().stream()
				.filter(entry -> entry.getValue().equals(optionName))
				.map(Map.Entry::getKey)
				.findFirst()
				.get();
	}

	public static DefaultPlayerService getInstance()
	{
		return instance;
	}
}
