/*
 * Resolves a player name to a UUID. It reads the player_uuid table first, asks the Mojang API only
 * on a miss, and stores the API's answer in the table. Names the NamePredicate rejects return null
 * without touching either.
 */
package net.drasavel.core.service.mojang;

import com.github.games647.craftapi.NamePredicate;
import com.github.games647.craftapi.UUIDAdapter;

import java.util.UUID;

import javax.annotation.Nullable;

import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.SQL;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.jooq.Record;
import org.springframework.stereotype.Service;

@Service
public class DefaultMojangService extends ConfigurableService implements MojangService {

    /**
     * Holds one client for the service's lifetime. Nothing shown resets it, so a config reload
     * does not change a URL that was already read.
     */
    private final LazyInitializer<Mojang> mojangApi = new LazyInitializer<Mojang>() {
        @Override
        protected Mojang initialize() throws ConcurrentException {
            try {
                return new Mojang(getConfig().getOrSet("api-url", "https://api.mojang.com")).connect();
            } catch (Exception e) {
                throw new ConcurrentException("Ошибка при подключении к mojang api", e);
            }
        }
    };
    private final NamePredicate namePredicate = new NamePredicate();

    @Override
    public void afterConfigReload() {
        // адрес API читается при первом обращении к нему
    }

    @Override
    @Nullable
    public UUID getUuid(String playerName) {
        if (namePredicate.test(playerName)) {
            // Names are stored and looked up in lower case, so "Steve" and "steve" share one row.
            // A row whose uuid column is null yields null without calling the API.
            Record record = SQL.getJooq().fetchOne("SELECT `uuid` FROM `player_uuid` WHERE `name`=?", playerName.toLowerCase());
            if (record != null) {
                String uuid = record.get("uuid", String.class);
                if (uuid == null) {
                    return null;
                }
                return UUID.fromString(uuid);
            } else {
                String stringUuid;
                try {
                    stringUuid = mojangApi.get().getUUIDOfUsername(playerName);
                } catch (Throwable ignored) {
                    stringUuid = null;
                }

                if (stringUuid == null || stringUuid.isEmpty()) {
                    return null;
                }

                UUID uuid = UUIDAdapter.parseId(stringUuid);
                SQL.getJooq().execute("INSERT INTO `player_uuid`(`name`,`uuid`) VALUES (?,?)", playerName.toLowerCase(), uuid.toString());
                return uuid;
            }
        }
        return null;
    }
}
