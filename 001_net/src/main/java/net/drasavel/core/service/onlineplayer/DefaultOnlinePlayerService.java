/*
 * Reads online-player state from Redis, where each player id has the string keys
 * user:<id>:playerData, user:<id>:bungee and user:<id>:server. Every lookup queues the three GETs
 * for each id on one pipeline through ResponseData, calls sync(), and only then reads the
 * responses, because pipelined Response values are not available before sync. A player with no
 * playerData key is treated as offline and maps to null.
 */
package net.drasavel.core.service.onlineplayer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.Redis;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import ua.lokha.jediswrapper.JedisPipeline;

@Service
public class DefaultOnlinePlayerService implements OnlinePlayerService {
    private static final Logger log = Logger.getLogger(DefaultOnlinePlayerService.class.getName());

    @Override
    public OnlinePlayer getPlayer(int id) {
        try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
            ResponseData responseData = new ResponseData(pipeline, id);
            pipeline.sync();
            return responseData.get();
        }
    }

    @Override
    public Map<Integer, OnlinePlayer> getPlayers(Collection<Integer> ids) {
        // Returns an immutable empty map without opening a pipeline.
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }

        try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
            // Builds one ResponseData per element. A duplicate id therefore queues its GETs twice,
            // and the later result overwrites the earlier one in the map. Offline ids stay here as
            // null values.
            List<ResponseData> response = ids.stream()
                    .map(id -> new ResponseData(pipeline, id))
                    .collect(Collectors.toList());
            pipeline.sync();

            Map<Integer, OnlinePlayer> result = Maps.newHashMapWithExpectedSize(ids.size());
            for (ResponseData responseData : response) {
                result.put(responseData.getId(), responseData.get());
            }

            return result;
        }
    }

    @Override
    public Map<Integer, OnlinePlayer> getAllPlayers() {
        // Runs a KEYS pattern match over the whole keyspace; a key like user:42:playerData yields
        // the id 42.
        Set<String> keys = Redis.getJedis().keys("user:*:playerData");
        List<Integer> ids = new ArrayList<>(keys.size());
        for (String key : keys) {
            try {
                // A key whose middle part is not an integer, such as user:abc:playerData, throws
                // here. It is logged and skipped rather than aborting the scan.
                ids.add(Integer.valueOf(StringUtils.substringBetween(key, "user:", ":playerData")));
            } catch (Exception e) {
                log.severe("Ошибка обработки key: " + key);
                e.printStackTrace();
            }
        }

        Map<Integer, OnlinePlayer> players = getPlayers(ids);
        // Drops players whose playerData key vanished between the KEYS call and the pipelined
        // GETs.
        players.values().removeIf(Objects::isNull);
        return players;
    }

    private static class ResponseData {
        private final int id;
        private final Response<String> playerData;
        private final Response<String> bungeeServerName;
        private final Response<String> bukkitServerName;

        public ResponseData(Pipeline pipeline, int id) {
            this.id = id;

            String domain = OnlinePlayerUtils.getDomain(id);
            playerData = pipeline.get(domain + "playerData");

            bungeeServerName = pipeline.get(domain + "bungee");
            bukkitServerName = pipeline.get(domain + "server");
        }

        @SneakyThrows
        public OnlinePlayer get() {
            String playerDataJson = playerData.get();
            if (playerDataJson == null) {
                return null;
            }
            return new OnlinePlayer(
                    OnlinePlayerUtils.PLAYER_DATA_TYPE_ADAPTER.fromJson(playerDataJson),
                    bungeeServerName.get(),
                    bukkitServerName.get()
            );
        }

        public int getId() {
            return id;
        }

        public Response<String> getPlayerData() {
            return playerData;
        }

        public Response<String> getBungeeServerName() {
            return bungeeServerName;
        }

        public Response<String> getBukkitServerName() {
            return bukkitServerName;
        }
    }
}
