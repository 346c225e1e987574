/*
 * Builds a player display name as a prefix string followed by the player name. reload also runs
 * after construction and reads the prefixes table in id order. It takes the first readable row as
 * the default prefix. It keeps only rows whose permission contains "group" or the lower-case
 * current server name, adding each to the front of the list. getPrefix walks that list and returns
 * the first prefix whose permission the player has, so higher ids take priority. The player and
 * permission services supply names and permission checks, and removeCache clears both for one
 * player.
 */
package net.drasavel.core.service.displayname;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerNotFoundException;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultDisplayNameService implements ReloadableService, DisplayNameService {

    /**
     * Сервис для определения пермиссий игрока
     */
    @Autowired
    private PermissionService permissionService;
    @Autowired
    private PlayerService playerService;
    /**
     * Префиксы групп и текущего сервера
     */
    private final LinkedList<Prefix> prefixes = new LinkedList<>();
    /**
     * Префикс по умолчанию
     */
    private Prefix defaultPrefix;

    /**
     * Загружаем префиксы из базы и кэшируем их
     */
    @Override
    @PostConstruct
    public void reload() {
        // Clearing first makes reload rebuild the list instead of appending duplicates.
        this.prefixes.clear();
        // Ascending id order, together with addFirst below, leaves the list in descending id
        // order.
        Result<Record> prefixes = SQL.getJooq().fetch("SELECT * FROM `prefixes` ORDER BY `id` ASC");
        for (Record record : prefixes) {
            try {
                Prefix pref = new Prefix(
                        record.get("perm", String.class),
                        record.get("prefix", String.class),
                        record.get("hideable", Integer.class) != 0
                );
                // Only set while still null, so it is the first row that parsed, and later reloads
                // keep the value from the earliest load.
                if (defaultPrefix == null) {
                    defaultPrefix = pref;
                }
                // если это группа либо конкретно для текущего сервера
                if (pref.getPermission().contains("group") || pref.getPermission().contains(ServerUtils.CURRENT_SERVER_NAME.toLowerCase())) {
                    // With matching rows of ids 1, 2 and 3, the list becomes 3, 2, 1, and id 3 is
                    // checked first.
                    this.prefixes.addFirst(pref);
                }
            } catch (Exception exception) {
                // A row that fails to read is skipped, and the remaining rows still load.
                exception.printStackTrace();
            }
        }
        // Reached only when no row was read, and the exception then fails construction.
        if (defaultPrefix == null) {
            throw new IllegalStateException("префикс по умолчанию не удалось определить, таблица prefixes пуста?");
        }
    }

    @Override
    public String getPrefix(int playerId) {
        // For example, a player who holds only the permission of prefix id 2 gets id 2's text, and
        // a player who holds none gets the default.
        try {
            // Ищем первый попавшийся префикс, которые подходит игроку
            return prefixes.stream()
                    .filter(e1 -> permissionService.hasPermission(playerId, e1.getPermission()))
                    .findFirst().orElse(defaultPrefix).getPrefix();
        } catch (PlayerNotFoundException e) {
            // A player unknown to the permission service gets the default prefix instead of an
            // error.
            return defaultPrefix.getPrefix();
        }
    }

    @Override
    public String getDefaultPrefix() {
        return this.defaultPrefix.getPrefix();
    }

    @Override
    public String getDisplayName(int playerId) {
        // Id 0 stands for the console and returns a fixed label without any lookup.
        if (playerId == 0) {
            return "§9CONSOLE";
        }
        PlayerData playerData = playerService.getPlayer(playerId);
        if (playerData == null) {
            // Unknown players yield null rather than a bare prefix.
            return null;
        }
        return getPrefix(playerId) + playerData.getName();
    }

    @Override
    public Map<Integer, String> getDisplayNames(Collection<Integer> ids) {
        // Loads all players in one call, and the next line warms the permission cache so that each
        // getPrefix call below can use preloaded data.
        final Map<Integer, PlayerData> players = playerService.getPlayers(ids);
        permissionService.preloadCache(ids);
        final Map<Integer, String> result = Maps.newHashMapWithExpectedSize(ids.size());
        for (Integer id : ids) {
            final PlayerData playerData = players.get(id);
            if (playerData == null) {
                // Missing players are still keys in the result, mapped to null.
                result.put(id, null);
                continue;
            }
            result.put(id, getPrefix(id) + playerData.getName());
        }
        return result;
    }

    @Override
    public void removeCache(int playerId) {
        // Clears both the player and permission caches so the next display name is built from
        // fresh data.
        playerService.removeCache(playerId);
        permissionService.removeCache(playerId);
    }

    public PermissionService getPermissionService() {
        return permissionService;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public LinkedList<Prefix> getPrefixes() {
        // The live list, not a copy.
        return prefixes;
    }
}
