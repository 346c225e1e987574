/*
 * Loads PlayerData by id for the id cache. It reads the players row, attaches each row from
 * players_settings through setSetting, and then offers the result to the name cache through
 * updateNameCache. Ids with no players row are returned as DefaultPlayerService.ABSENT so the miss
 * itself is cached. loadAll does the same for many ids with one query per table.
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

public class PlayerServiceIdCacheLoader implements CacheLoader<Integer, PlayerData>
{

	private final DefaultPlayerService playerService;

	public PlayerServiceIdCacheLoader(DefaultPlayerService playerService)
	{
		this.playerService = playerService;
	}

	@Override
	public @Nullable PlayerData load(@NonNull Integer playerId) throws Exception
	{
		Record record = SQL.getJooq().fetchOne("SELECT * FROM `players` WHERE `id` = ?", playerId);

		if (record == null)
		{
			// Returning the sentinel instead of null keeps a cached "not found" for this id.
			return DefaultPlayerService.ABSENT;
		}
		PlayerData playerData = playerService.recordToPlayerData(record);

		// Загружаем настройки отдельно
		Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players_settings` WHERE `player_id` = ?", playerId);
		// Each settings row sets one option by its numeric id on the freshly built player.
		for (Record rec : records)
		{
			int optionId = rec.get("setting_id", Integer.class);
			String value = rec.get("value", String.class);
			System.out.println(" 1 Устанавливаем настройку `" + optionId + "`: " + value);
			playerData.setSetting(optionId, value);
		}


		// Registers the same object under its name. The put happens asynchronously.
		playerService.updateNameCache(Collections.singleton(playerData));

		return playerData;
	}

	@Override
	public @NonNull Map<Integer, PlayerData> loadAll(Iterable<? extends Integer> keys) throws Exception
	{
		Collection<Integer> playerIds;
		if (keys instanceof Collection)
		{
			playerIds = (Collection<Integer>) keys;
		}
		else
		{
			playerIds = new ArrayList<>();
			Iterables.addAll(playerIds, keys);
		}

		Result<Record> playersResult = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `id` IN (?)", DSL.list(Collections2.transform(playerIds, DSL::val)));
		// Rows are keyed by their id column. Ids that have no row are absent from this map until
		// the fill-in step below.
		Map<Integer, PlayerData> result = playersResult.intoMap(record -> record.get("id", int.class), playerService::recordToPlayerData);

		// Загружаем настройки отдельно
		Result<Record> settingsResult = SQL.getJooq().fetch("SELECT * FROM `players_settings` WHERE `player_id` IN (?)", DSL.list(Collections2.transform(playerIds, DSL::val)));
		for (Record rec : settingsResult)
		{
			// Settings are matched to loaded players by player_id. Rows whose player was not
			// loaded are skipped.
			PlayerData playerData = result.get(rec.get("player_id", Integer.class));
			if (playerData != null)
			{
				playerData.setSetting(rec.get("setting_id", Integer.class), rec.get("value", String.class));
			}
		}

		// Every requested id gets a value, ABSENT when no row was found. updateNameCache then
		// drops those sentinels.
		playerIds.forEach(id -> result.computeIfAbsent(id, key -> DefaultPlayerService.ABSENT));

		playerService.updateNameCache(result.values());

		return result;
	}
}
