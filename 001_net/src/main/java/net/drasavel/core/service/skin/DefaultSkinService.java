/*
 * Resolves Minecraft skins (a name, a UUID and a signed texture value) either by skin name or by
 * player id. Lookups by name check the `skins` table first. They fall back to the Mojang session
 * server, which uses the UUID from `MojangService`, and store the fetched profile in the table.
 * Lookups by player join `players`, `player_skin` and `skins`. A player with no `player_skin` row
 * gets the skin matching their own name, and that choice is recorded. Two Guava caches sit in
 * front of these paths. A default skin, loaded at enable time with a built-in fallback, stands in
 * whenever nothing else is found. A config reload clears both caches and reloads the default.
 */
package net.drasavel.core.service.skin;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;

import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.PlayerNotFoundSkinException;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.Skin;
import net.drasavel.core.api.SkinException;
import net.drasavel.core.api.SkinService;
import net.drasavel.core.api.TooManyRequestSkinException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultSkinService extends ConfigurableService implements SkinService {

    private static final Logger log = Logger.getLogger(net.drasavel.core.service.skin.DefaultSkinService.class.getName());

    @Autowired
    private MojangService mojangService;

    private final Gson gson = new Gson();


    private String defaultSkinName;
    private String sessionServerUrl;
    private Skin defaultSkin;

    /**
     * Keyed by lower-cased skin name. Entries live until an hour passes without access, with at
     * most 1000 kept.
     */
    private final Cache<String, Skin> cacheSkins = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterAccess(1, TimeUnit.HOURS).build();

    /**
     * Expires on write, not on access, so a changed player skin shows up within 10 minutes even
     * for players looked up constantly.
     */
    private final Cache<Integer, Skin> cachePlayerSkins = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES).build();


    @Override
    public void afterConfigReload() {
        onDisable();
        onEnable();
    }

    @PostConstruct
    public void onEnable() {

        defaultSkinName = getConfig().getOrSet("default-skin-name", "ExampleSkinUser");
        sessionServerUrl = getConfig().getOrSet("session-server-url", "https://sessionserver.mojang.com/session/minecraft/profile/");
        // Загрузка скина по умолчанию
        initSkinDefault();
    }

    private void initSkinDefault() {
        try {
            // Tries the database first and Mojang second.
            defaultSkin = loadSkin(defaultSkinName);
        } catch (SkinException e) {
            log.severe("Не смогли скачать скин по умолчанию - " + defaultSkinName);
            e.printStackTrace();
            // Built from constant name, UUID, signature and value strings. It is used when the
            // configured default cannot be fetched.
            defaultSkin = new Skin("ExampleFallback", UUID.fromString("718a08c3-8416-4923-a8b3-c44bb61a6385"),
                    "h4VfwjYnx8dCXiFqji6T46eocyCzPdYhYSPe5FC9bAb4eFy2ifiAtXW9pkVRkydtRm1OlvKDoRpqpQ7jprjqLWAUQ1Wt4UMivmqH396L3YlzBj+NhpJET9NYdvtxT9maA4859f5tZduFORHfm6A6U0maL5hnUeg2es0zXnpNWrTAySZPHgWriYCZkYEYr0ozzvVEEEE86tBE5Lv1gcVO2GIDX8nDQVBaFcwDjfeDGgPcIXGiAi46CwfiuVubApqA62kYDnGgUAcC/y3SllTgw+dXdttDt/bNGahe0/bVj1mahXoTB2sVChf85aLAHiq8IOaGpFHkQFizcwihy4jHGwWn5fvPAWEKD1NcHB5aphmDjBghuiRQyXyRbjfXFVMhpYtuxSPOcKvF0C0Wfa6HlVFfJPHaE5H4BHwPGrBN8Ubmd6XN72/1EX9OUqdDOOSE0y4GocgsYMpfJV4NSerGE9b5lv2xkcqcwoJfxGcycD+H+/6CANgBGpJzpJgnSTT3IuYrvTExccIyNZnwwh9pAGDHFJo7SCDI2RdFDzQUasvuPYz4J4EMNMnyyeAz7Pv+1ab4iTashkbRUHk6fp+wEouaUzrdWh5v/49lzDZADYTjhD58r1+WgLK3YWyVqwyJXKRkQBfC4b5pU1Ny65xili+dXQ9L1GYcwaVNZiZd+64=",
                    "eyJ0aW1lc3RhbXAiOjE1Njk4NDI5MDYwODMsInByb2ZpbGVJZCI6IjcxOGEwOGMzODQxNjQ5MjNhOGIzYzQ0YmI2MWE2Mzg1IiwicHJvZmlsZU5hbWUiOiJMb2toYSIsInNpZ25hdHVyZVJlcXVpcmVkIjp0cnVlLCJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTYyOTBlNjI0MDljMGQzNmM5OTYzMDExNWQ3MDk0MjBkMWUyOGI5ZDk1ZGMwN2NmNGMwMGFiZWFkMGZhNWJjYSJ9fX0=");

            // `loadSkin(int)` records the default's name in `player_skin`, so the skins row must
            // exist for the later join. INSERT IGNORE skips the row instead of failing if the key
            // is already present.
            SQL.getJooq().execute("INSERT IGNORE INTO `skins`(`name`, `uuid`, `signature`, `value`) VALUES (?,?,?,?)",
                    defaultSkin.getName(), defaultSkin.getUuid().toString(),
                    defaultSkin.getSignature(), defaultSkin.getValue());
        }
    }

    @PreDestroy
    public void onDisable() {
        cacheSkins.invalidateAll();
        cachePlayerSkins.invalidateAll();
    }

    @Override
    public void removeCache(String skinName) {
        // Lower-cased to match the key `getSkin(String)` uses.
        cacheSkins.invalidate(skinName.toLowerCase());
    }

    @Override
    public void removeCache(int playerId) {
        cachePlayerSkins.invalidate(playerId);
    }

    @Override
    @NotNull
    @SneakyThrows
    public Skin getSkin(String skinName) {
        // The key is lower-cased, but the loader queries with the caller's casing, so "Steve" and
        // "steve" share whichever result loaded first. A failed lookup caches the default skin for
        // that name until it goes unaccessed for an hour.
        return cacheSkins.get(skinName.toLowerCase(), () -> {
            Skin skin = null;

            try {
                skin = loadSkin(skinName);

            } catch (SkinException ignore) {
                //ignore
            }

            return skin == null ? getDefaultSkin() : skin;
        });
    }

    @Override
    @NotNull
    @SneakyThrows
    public Skin getSkin(int playerId) {
        // No default substitution is needed here, because `loadSkin(int)` already returns the
        // default skin whenever it fails.
        return cachePlayerSkins.get(playerId, () -> {
            return loadSkin(playerId);
        });
    }

    @Override
    @Nullable
    public Skin loadSkinDb(String skinName) {
        // Returns null when no row has exactly this name.
        org.jooq.Record record = SQL.getJooq().fetchOne("SELECT `name`, `uuid`, `signature`, `value` FROM `skins` WHERE `name`=?", skinName);
        if (record == null) {
            return null;
        } else {
            return new Skin(record.get("name", String.class), UUID.fromString(record.get("uuid", String.class)),
                    record.get("signature", String.class), record.get("value", String.class));
        }
    }

    @Override
    @NotNull
    @SneakyThrows
    public Skin loadSkinMojang(String skinName) throws SkinException {
        // A name with no Mojang UUID fails before any profile request is made.
        UUID uuid = mojangService.getUuid(skinName);
        if (uuid == null) {
            throw new PlayerNotFoundSkinException(skinName);
        }

        // Dashes are stripped, so a 36-character UUID becomes the 32 hex digits the profile URL
        // takes. `unsigned=false` asks for the signature along with the texture value.
        URL urlProfile = new URL(sessionServerUrl + StringUtils.remove(uuid.toString(), '-') + "?unsigned=false");
        HttpURLConnection connection = (HttpURLConnection) urlProfile.openConnection();
        switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK: {
                String profileData = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
                JsonSkin jsonProfile = gson.fromJson(profileData, JsonSkin.class);

                // Only the first property is read.
                String signature = jsonProfile.getProperties()[0].getSignature();
                String value = jsonProfile.getProperties()[0].getValue();

                // Update-then-insert upsert keyed on name: an update touching zero rows means the
                // name is new.
                if (SQL.getJooq().execute("update skins set name = ?, uuid = ?, signature = ?, value = ? where name = ?",
                        skinName, uuid.toString(), signature, value, skinName) != 0) {
                    // запрос удачно отработал
                } else {
                    // записи не было - добавляем
                    SQL.getJooq().execute("INSERT INTO `skins`(`name`, `uuid`, `signature`, `value`) VALUES (?,?,?,?)",
                            skinName, uuid.toString(), signature, value);
                }

                return new Skin(skinName, uuid, signature, value);
            }
            // HTTP 204, an empty profile, is treated as "player not found".
            case HttpURLConnection.HTTP_NO_CONTENT: {
                log.warning("Игрока '" + skinName + "' нет в mojang.");
                throw new PlayerNotFoundSkinException(skinName);
            }
            // 429 is the session server's rate-limit response.
            case 429: {
                log.warning("Игрока '" + skinName + "' уже запрашивали в течении этой минуты.");
                throw new TooManyRequestSkinException(skinName);
            }
            default: {
                log.severe("Ошибка загрузки скина: other error, response code = " + connection.getResponseCode() + ", player = " + skinName);
                throw new SkinException("response code = " + connection.getResponseCode() + ", player = " + skinName);
            }
        }
    }

    @Override
    @NotNull
    public Skin loadSkin(int playerId) {
        // The left joins keep the players row even when the player has no `player_skin` row
        // (player_id is null) or no matching `skins` row (the skins columns are null).
        org.jooq.Record record = SQL.getJooq().fetchOne("SELECT players.name as player_name, player_skin.*, skins.* FROM players\n" +
                "LEFT JOIN player_skin ON player_id = players.id\n" +
                "LEFT JOIN skins ON skins.name = player_skin.skin\n" +
                "WHERE players.id = ?", playerId);

        // No players row at all: this player id does not exist.
        if (record == null) {
            // вообще ничего не хранится - грузим дефолтный.
            return defaultSkin;
        }

        Skin skin = null;
        try {
            // There is no `player_skin` row, so a skin is chosen from the player's own name.
            if (record.get("player_id", Integer.class) == null) {
                // скин точно не хранится нигде.
                try {
                    // With a `PlayerNotFoundSkinException`, `skin` stays null and the default's
                    // name is stored below, so later calls stop asking Mojang. Other
                    // `SkinException`s return before the insert, so the lookup is retried on a
                    // later call.
                    skin = loadSkin(record.get("player_name", String.class));
                } catch (PlayerNotFoundSkinException ignore) {
                } catch (SkinException e) {
                    // временная ошибка - не сохраняем, попробуем позже.
                    return defaultSkin;
                }
                SQL.getJooq().execute("INSERT INTO `player_skin` (`player_id`, `skin`) VALUES (?,?)", playerId, skin == null ? defaultSkin.getName() : skin.getName());
            } else {
                // A skin name whose `skins` row is missing leaves uuid null. `UUID.fromString`
                // then throws, and the catch below turns that into the default skin.
                String skinName = record.get("skin", String.class);
                if (skinName != null) {
                    // 100% хранится в скинах.
                    skin = new Skin(record.get("name", String.class), UUID.fromString(record.get("uuid", String.class)),
                            record.get("signature", String.class), record.get("value", String.class));
                }
            }

        } catch (Exception e) {
            // ошибка работы с БД - если скин не загружен, будет стандартный.
            log.severe("Ошибка загрузки скина для игрока ID: " + playerId + ", поставим ставим ему стандартный скин");
            e.printStackTrace();
        }

        return skin == null ? defaultSkin : skin;
    }

    private Skin loadSkin(String skinName) {

        // Mojang is contacted only for names not yet stored, and `loadSkinMojang` stores what it
        // fetches.
        Skin skin = loadSkinDb(skinName);
        if (skin == null) {
            skin = loadSkinMojang(skinName);
        }

        return skin;
    }

    @Override
    @NotNull
    public Skin getDefaultSkin() {
        // Set by `onEnable` on both its success and fallback paths, so it is non-null once the
        // bean has been initialised.
        return defaultSkin;
    }

}
