/*
 * Caffeine loader that builds a CachedPermissionPlayer for each player id from two tables,
 * player_permission_groups and player_permissions. Both bulk helpers query every id with one IN
 * list. They skip rows whose group or permission id the permission service does not know, and they
 * delete expired rows from the database as a side effect. They also put an empty collection under
 * every requested id, so the per-id lookups in load and loadAll never return null. A player with
 * no groups and no permissions is checked against the player service and cached as the shared
 * ABSENT marker when no player data exists. Every other player gets a new instance filled by
 * reinitPermissionPlayer.
 */
package net.drasavel.core.service.permission;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;

public final class PermissionServiceCacheLoader implements CacheLoader<Integer, CachedPermissionPlayer>
{

	private static final Logger log = Logger.getLogger(PermissionServiceCacheLoader.class.getName());

	private final DefaultPermissionService permissionService;

	public PermissionServiceCacheLoader(DefaultPermissionService permissionService)
	{
		this.permissionService = permissionService;
	}

	@Override
	public CachedPermissionPlayer load(Integer playerId) throws Exception
	{
		// A single load goes through the bulk helpers with a one-element list, so the expiry and
		// deletion rules are the same as in loadAll.
		List<Integer> keys = Collections.singletonList(playerId);
		List<CachedPermissionGroup> groups = bulkLoadPlayerGroups(keys).get(playerId);
		Map<Permission, Boolean> permissions = bulkLoadPermissions(keys).get(playerId);

		// The extra player lookup happens only when both collections are empty. A player who
		// exists but has no permissions still gets a real, empty cached player.
		if (groups.isEmpty() && permissions.isEmpty())
		{
			PlayerData playerData = permissionService.getPlayerService().getPlayer(playerId.intValue());

			if (playerData == null)
			{
				return DefaultPermissionService.ABSENT;
			}
		}

		CachedPermissionPlayer player = new CachedPermissionPlayer(playerId);
		permissionService.reinitPermissionPlayer(player, groups, permissions);

		return player;
	}

	@Override
	public Map<Integer, CachedPermissionPlayer> loadAll(Iterable<? extends Integer> keys) throws Exception
	{
		// Caffeine may pass any Iterable. Collections are used as they are, and anything else is
		// copied because the ids are iterated several times below.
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

		Map<Integer, CachedPermissionPlayer> result = Maps.newHashMapWithExpectedSize(playerIds.size());

		// Created only on demand, so the player-service call is skipped when every player has at
		// least one group or permission.
		List<Integer> emptyPlayers = null;
		Map<Integer, List<CachedPermissionGroup>> permissionGroups = bulkLoadPlayerGroups(playerIds);
		Map<Integer, Map<Permission, Boolean>> permissions = bulkLoadPermissions(playerIds);

		for (Integer playerId : playerIds)
		{
			if (permissionGroups.get(playerId).isEmpty() && permissions.get(playerId).isEmpty())
			{
				if (emptyPlayers == null)
				{
					emptyPlayers = new ArrayList<>();
				}
				emptyPlayers.add(playerId);
			}
		}

		if (emptyPlayers != null)
		{
			Map<Integer, PlayerData> players = permissionService.getPlayerService().getPlayers(emptyPlayers);

			// Only ids whose player data is null are marked ABSENT here. The pass below skips
			// those ids through containsKey and builds real entries for all the others.
			players.forEach((id, data) ->
			{
				if (data == null)
				{
					result.put(id, DefaultPermissionService.ABSENT);
				}
			});
		}

		playerIds.forEach(id ->
		{
			if (!result.containsKey(id))
			{
				CachedPermissionPlayer cachedPermissionPlayer = new CachedPermissionPlayer(id);
				permissionService.reinitPermissionPlayer(cachedPermissionPlayer, permissionGroups.get(id), permissions.get(id));
				result.put(id, cachedPermissionPlayer);
			}
		});

		return result;
	}

	private Map<Integer, List<CachedPermissionGroup>> bulkLoadPlayerGroups(Collection<Integer> playerIds)
	{
		if (playerIds == null || playerIds.isEmpty())
		{
			return Collections.emptyMap();
		}

		// Captured once so that every row in this pass is compared against the same instant.
		LocalDateTime now = LocalDateTime.now();
		List<Integer> expiredGroups = null;

		// DSL.list expands into one bind value per id, so the single placeholder becomes IN (?, ?,
		// ...).
		Result<Record> groupsResult = SQL.getJooq().fetch(
				"SELECT " +
						"`id`, `player_id`, `group_id`, `expires_on` " +
						"FROM `player_permission_groups` " +
						"WHERE `player_id` IN (?)", DSL.list(Collections2.transform(playerIds, DSL::val)));

		Map<Integer, List<CachedPermissionGroup>> playerGroups = Maps.newHashMapWithExpectedSize(playerIds.size());

		for (Record record : groupsResult)
		{
			// Rows pointing at a group the service does not know are skipped. They are neither
			// returned nor deleted.
			CachedPermissionGroup group = permissionService.getGroupById(record.get("group_id", int.class));

			if (group == null)
			{
				continue;
			}

			int playerId = record.get("player_id", int.class);
			LocalDateTime expiresOn = record.get("expires_on", LocalDateTime.class);
			// A null expires_on means the row does not expire. A past date sends the row id to the
			// delete list instead of the result.
			if (expiresOn != null && expiresOn.isBefore(now))
			{
				log.info("У игрока " + playerId + " закончилось действие группы прав " + group.getName() + ", удаляем ее...");
				if (expiredGroups == null)
				{
					expiredGroups = new ArrayList<>();
				}
				expiredGroups.add(record.get("id", int.class));
			}
			else
			{
				playerGroups.computeIfAbsent(playerId, key -> new ArrayList<>()).add(group);
			}
		}

		// All expired memberships found in this pass are removed with one DELETE after the loop.
		if (expiredGroups != null && !expiredGroups.isEmpty())
		{
			SQL.getJooq().execute("DELETE FROM `player_permission_groups` WHERE `id` IN (?)", DSL.list(Lists.transform(expiredGroups, DSL::val)));
		}

		// Заносим пустой список игрокам, у которых нет групп
		playerIds.forEach(id -> playerGroups.computeIfAbsent(id, key -> Collections.emptyList()));
		return playerGroups;
	}

	private Map<Integer, Map<Permission, Boolean>> bulkLoadPermissions(Collection<Integer> playerIds)
	{
		if (playerIds == null || playerIds.isEmpty())
		{
			return Collections.emptyMap();
		}

		LocalDateTime now = LocalDateTime.now();
		List<Integer> expiredPermissions = null;

		Result<Record> permissionsResult = SQL.getJooq().fetch(
				"SELECT " +
						"`id`, `player_id`, `permission_id`, `is_accept`, `expires_on` " +
						"FROM `player_permissions` " +
						"WHERE `player_id` IN (?)", DSL.list(Collections2.transform(playerIds, DSL::val)));

		Map<Integer, Map<Permission, Boolean>> result = Maps.newHashMapWithExpectedSize(playerIds.size());

		for (Record record : permissionsResult)
		{
			// Unknown permission ids are skipped in the same way as unknown groups.
			Permission permission = permissionService.getPermissionById(record.get("permission_id", int.class));

			if (permission == null)
			{
				continue;
			}

			int playerId = record.get("player_id", int.class);
			LocalDateTime expiresOn = record.get("expires_on", LocalDateTime.class);
			if (expiresOn != null && expiresOn.isBefore(now))
			{
				log.info("У игрока " + playerId + " закончилось действие права " + permission.getName() + ", удаляем его...");
				if (expiredPermissions == null)
				{
					expiredPermissions = new ArrayList<>();
				}
				expiredPermissions.add(record.get("id", int.class));
			}
			else
			{
				// The third constructor argument true makes the map access-ordered, so iteration
				// follows the most recent get or put rather than insertion. The is_accept column
				// becomes the Boolean value for the permission.
				result.computeIfAbsent(playerId, key -> new LinkedHashMap<>(16, 0.75F, true)).put(permission, record.get("is_accept", boolean.class));
			}
		}

		if (expiredPermissions != null && !expiredPermissions.isEmpty())
		{
			SQL.getJooq().execute("DELETE FROM `player_permissions` WHERE `id` IN (?)", DSL.list(Lists.transform(expiredPermissions, DSL::val)));
		}

		// Each requested id without surviving rows gets an empty map, so callers can call isEmpty
		// on any entry.
		playerIds.forEach(id -> result.computeIfAbsent(id, key -> Collections.emptyMap()));
		return result;
	}
}
