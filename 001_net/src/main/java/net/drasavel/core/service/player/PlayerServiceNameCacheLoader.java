/*
 * Loads PlayerData by exact name for the name cache, building it from the players row through
 * recordToPlayerData. The single load also attaches players_settings rows, then offers the result
 * to the id cache through updateIdCache. Names with no row become DefaultPlayerService.ABSENT.
 * loadAll fetches all names with one IN query.
 */
package net.drasavel.core.service.player;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;

public class PlayerServiceNameCacheLoader implements CacheLoader<String, PlayerData>
{
	private final DefaultPlayerService playerService;

	public PlayerServiceNameCacheLoader(DefaultPlayerService playerService)
	{
		this.playerService = playerService;
	}

	@Override
	public @Nullable PlayerData load(@NonNull String playerName) throws Exception
	{
		Record record = SQL.getJooq().fetchOne("SELECT * FROM `players` WHERE `name` = ?",
				playerName);

		if (record == null)
		{
			// The sentinel is cached so repeated lookups of an unknown name do not query again.
			return DefaultPlayerService.ABSENT;
		}

		PlayerData playerData = playerService.recordToPlayerData(record);

		// Загружаем настройки отдельно
		int playerId = playerData.getId();
		// Settings are looked up by the id read from the loaded row, not by name.
		Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players_settings` WHERE `player_id` = ?", playerId);
		for (Record rec : records)
		{
			int optionId = rec.get("setting_id", Integer.class);
			String value = rec.get("value", String.class);
			System.out.println(" 2 Устанавливаем настройку `" + optionId + "`: " + value);
			playerData.setSetting(optionId, value);
		}

		// Registers the same object under its id. The put runs asynchronously.
		playerService.updateIdCache(Collections.singleton(playerData));

		return playerData;
	}

	@Override
	public @NonNull Map<String, PlayerData> loadAll(@NonNull Iterable<? extends String> keys) throws Exception
	{
		Collection<String> playerNames;
		if (keys instanceof Collection)
		{
			playerNames = (Collection<String>) keys;
		}
		else
		{
			playerNames = new ArrayList<>();
			Iterables.addAll(playerNames, keys);
		}

		Result<Record> playersResult = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `name` IN (?)", DSL.list(Collections2.transform(playerNames, DSL::val)));
		// Entries are keyed by the name column as returned by the database.
		Map<String, PlayerData> result = playersResult.intoMap(record -> record.get("name", String.class), playerService::recordToPlayerData);

		// Requested names with no row map to ABSENT, so the result has an entry for every
		// requested key.
		playerNames.forEach(name -> result.computeIfAbsent(name, key -> DefaultPlayerService.ABSENT));

		// Sentinel entries are filtered out by updateIdCache before anything is stored by id.
		playerService.updateIdCache(result.values());

		return result;
	}
}
