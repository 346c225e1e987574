/*
 * Remembers in Redis which server each player was last on, under the key
 * last-server:<playerId>:server-id. Reads fall back to the hub server's id when the value is
 * missing, blank or not an integer.
 */
package net.drasavel.core.service.lastserver;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.core.api.LastServerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.service.bukkitserver.DefaultBukkitServerService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DefaultLastServerService implements LastServerService {

    private static final Logger log = Logger.getLogger(DefaultLastServerService.class.getName());

    @Override
    public int getLastServer(int playerId) {
        String serverIdString = Redis.getJedis().get("last-server:" + playerId + ":server-id");
        if (StringUtils.isBlank(serverIdString)) {
            return DefaultBukkitServerService.getInstance().getHub().getId();
        }
        try {
            // Example: a stored value of "abc" fails parsing, is logged and also yields the hub
            // id.
            return Integer.parseInt(serverIdString);
        } catch (Exception e) {
            log.severe("Ошибка загрузки значения из redis " + serverIdString + " для игрока " + playerId);
            e.printStackTrace();
            return DefaultBukkitServerService.getInstance().getHub().getId();
        }
    }

    @Override
    public void setLastServer(int playerId, int serverId) {
        // Each write resets the expiry to 14 days (1209600 seconds), so only players seen again
        // within that span keep their entry.
        Redis.getJedis().setex("last-server:" + playerId + ":server-id", (int) TimeUnit.DAYS.toSeconds(14), String.valueOf(serverId));
    }

    @Override
    public void removeLastServer(int playerId) {
        Redis.getJedis().del("last-server:" + playerId + ":server-id");
    }
}
