/*
 * Loads, creates and checks player sessions for proxy logins, using SQL through jOOQ, Redis and
 * the "player-settings" config. At startup it gives Session a lookup from connection to session,
 * starts a 10-second timer that calls spam on each unauthorized session's "auth" stage, registers
 * four listeners, and then runs onEnable. onEnable runs again on every config reload and rebuilds
 * the limits, the premium-name cache and the AuthManager. A session is tied to a connection by
 * reflectively swapping InitialHandler's listener field for an InjectListenerInfo, and found again
 * by checking for that type. Other parts handle name validation, the per-IP account limit, and
 * renaming an old holder of a name before a new players row is inserted.
 */
package net.drasavel.bungee.service.player.session;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.geoip.GeoIpService;
import net.drasavel.bungee.service.javamail.JavaMailService;
import net.drasavel.bungee.service.player.permission.BungeePermissionService;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.drasavel.bungee.service.two_factor_auth.TwoFactorAuthenticationService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.InitialHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.jooq.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SessionService extends ConfigurableService {

    private static final Logger log = Logger.getLogger(SessionService.class.getName());
    /**
     * Set by the constructor, so getInstance returns null until Spring builds this bean, and a
     * second construction replaces it.
     */
    private static SessionService instance;

    private static final int MIN_LEN_NAME = 3;
    /**
     * The whole name must match, so only digits, Latin or Cyrillic letters and underscore are
     * allowed.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[0-9a-zA-Zа-яА-Я_]+");
    /**
     * isValidName rejects a name when both of these find a match, which stops Latin and Cyrillic
     * letters being mixed in one name.
     */
    private static final List<Pattern> NAME_INCOMPATIBLE_PATTERN = Arrays.asList(
        Pattern.compile("[a-zA-Z]"),
        Pattern.compile("[а-яА-Я]")
    );
    /**
     * 60 * 60 * 200 = 720000 seconds, which is 200 hours of total online time.
     */
    private static final long NEED_ADD_EMAIL_ONLINE_SECONDS = 60 * 60 * 200;

    @Autowired private BungeePermissionService bungeePermissionService;

    @Autowired private TwoFactorAuthenticationService twoFactorAuthenticationService;

    @Autowired private PlayerLoggerService playerLoggerService;

    @Autowired private JavaMailService javaMailService;

    @Autowired private BotService botService;

    @Autowired private GeoIpService geoIpService;

    @Autowired private BukkitServerService serverService;

    @Autowired private OnlinePlayerService onlinePlayerService;

    @Autowired private PlayerService playerService;

    /**
     * Config-backed limits, overwritten on each onEnable, which means on every reload.
     */
    public int maxAccountToLimited;
    public int maxAccountLimitedDays;
    public int limitConfirm;
    public int banTimeLimitConfirm;
    public int limitMessage;
    public int limitJoinSecond;
    public int banTimeNotActive;
    public int banTimeLimitMessage;

    /**
     * Replaced by a new concurrent set on each load and filled asynchronously, so right after a
     * reload it may still be empty or partly filled.
     */
    private Set<String> premiumCache;
    private AuthManager authManager;
    /**
     * The third argument forces access to InitialHandler's non-public "listener" field; setSession
     * writes through this handle.
     */
    private final Field InitialHandler_listener = FieldUtils.getDeclaredField(InitialHandler.class, "listener", true);

    public SessionService() {
        // The final modifier is removed so Field.set in setSession can overwrite the listener on
        // an existing connection.
        FieldUtils.removeFinalModifier(InitialHandler_listener, true);
        instance = this;
    }

    /**
     * Elapsed milliseconds since the "time_join" metadata, divided by 1000 and truncated; for
     * example, 90500 ms gives 90.
     */
    public static long getSecondOnline(Session session) {
        return (System.currentTimeMillis() - getJoinTime(session)) / 1000;
    }

    public static long getJoinTime(Session session) {
        // The return type is primitive long, so the metadata value is unboxed here.
        return session.getMetadata("time_join", Long.class);
    }


    @Override
    public String getConfigName() {
        return "player-settings";
    }

    @PostConstruct
    public void onInit() {
        // Hands Session a way to find the session for a pending connection, backed by the
        // InjectListenerInfo lookup below.
        Session.setSessionByPlayer(this::getSession);

        // The authorization check is repeated inside the loop. A session whose "auth" stage is
        // unset is skipped.
        AsyncScheduler.timer(() -> {
            for (Session session : Session.getSessionsWithUnauthorized()) {
                if (!session.isAuthorized()) {
                    Stage auth = session.getMetadata("auth");
                    if (auth != null) auth.spam();
                }
            }
        }, 10, 10, TimeUnit.SECONDS);

        BungeeUtils.registerListener(new EventsStaffJoin());
        BungeeUtils.registerListener(new EventsPremium(this));
        BungeeUtils.registerListener(new EventsSecurity(this, onlinePlayerService));
        BungeeUtils.registerListener(new EventsFixLobby());

        onEnable();
    }

    /**
     * Returns null for any connection whose listener was never replaced through setSession.
     */
    private Session getSession(PendingConnection connection) {
        if (connection.getListener() instanceof InjectListenerInfo) return ((InjectListenerInfo) connection.getListener()).getSession();
        else return null;
    }

    @Override
    public void afterConfigReload() {
        onEnable();
    }

    public void onEnable() {
        Config config = getConfig();

        // Each value falls back to the default shown. With 2 and 7, a login is refused once two
        // accounts from the same IP have been online within the last 7 days.
        maxAccountToLimited = config.getOrSetNumber("max-account-to-limited", 2).intValue();
        maxAccountLimitedDays = config.getOrSetNumber("max-account-limited-days", 7).intValue();

        limitJoinSecond = config.getOrSet("auth-secure.max-time-auth-seconds", 60);
        limitMessage = config.getOrSet("auth-secure.limit-message", 15);
        banTimeLimitMessage = config.getOrSet("auth-secure.ban-time-limit-message-seconds", 120);
        banTimeNotActive = config.getOrSet("auth-secure.ban-time-not-active-seconds", 10);
        limitConfirm = config.getOrSet("auth-secure.limit-try-confirm", 3);
        banTimeLimitConfirm = config.getOrSet("auth-secure.ban-time-limit-try-confirm-seconds", 120);

        loadPremiumCache();

        // A new AuthManager is made on every enable, so anyone holding an earlier reference from
        // getAuthManager keeps the old instance.
        authManager = new AuthManager(serverService);
    }

    public GeoIpService getGeoIpService() {
        return geoIpService;
    }

    private void loadPremiumCache() {
        log.info("Получаем ники премиум игроков за 30 дней...");
        // The new set is assigned before the asynchronous query starts, so callers after the first
        // enable never see null; names appear only when the query completes.
        premiumCache = Sets.newConcurrentHashSet();

        AsyncScheduler.run(() -> {
            // Only names with premium = 1 that were online in the last 30 days are loaded.
            List<String> names = SQL.getJooq().fetch("SELECT `name` FROM players WHERE premium = 1 AND last_online > NOW() - INTERVAL 30 day")
                .map(record -> record.get("name", String.class));
            premiumCache.addAll(names);

            log.info("Было добавлено в кеш " + names.size() + " премиум ников.");
        });
    }

    @Nullable
    public Session syncLoadSession(PendingConnection connection) {
        long timings = System.currentTimeMillis();

        // Clears the cached entry for this name first, so the lookup below does not reuse it.
        playerService.removeCache(connection.getName());
        PlayerData playerData = playerService.getPlayer(connection.getName());
        if (playerData == null) {
            log.info(connection.getName() + " не зарегистрирован, проверено за " + (System.currentTimeMillis() - timings) + "ms");
            return null;
        }

        // Converts the stored epoch milliseconds to a local date-time in the JVM's default time
        // zone.
        LocalDateTime lastOnline = LocalDateTime.ofInstant(Instant.ofEpochMilli(playerData.getLastOnline()), TimeZone.getDefault().toZoneId());
        // Accounts with under 36000 seconds (10 hours) online and last seen over a year ago count
        // as unregistered. For example, 5 hours played and last seen 2 years ago gives null, while
        // 12 hours played loads normally.
        if (playerData.getSecondsOnline() < 36000 && lastOnline.isBefore(LocalDateTime.now().minusYears(1))) {
            log.info("Нашли аккаунт (" + connection.getName() + "), у которого данные подходят для повторной регистрации!");
            return null;
        }

        Session session = new Session(connection, playerData);

        // The LEFT JOINs keep the players row even without a password row, in which case password
        // and salt are null. logout_player_id is non-null only when a player_logout row exists.
        Record authRecord = SQL.getJooq().fetchOne("SELECT `password`, `salt`, `player_logout`.`player_id` as `logout_player_id` FROM `players` \n" +
            "LEFT JOIN `player_passwords` ON `player_passwords`.`player_id`=`id`\n" +
            "LEFT JOIN `player_logout` ON `player_logout`.`player_id`=`id`\n" +
            "WHERE `id`=? LIMIT 1", playerData.getId());

        // The final flag is true exactly when that player_logout row was found.
        AuthData authData = new AuthData(
            playerData.getId(),
            playerData.getLastIp(),
            authRecord.get("password", String.class),
            authRecord.get("salt", String.class),
            playerData.getName(),
            playerData.isAutoLogin(),
            playerData.isPremium(),
            authRecord.get("logout_player_id", Integer.class) != null
        );

        session.setMetadata("auth_data", authData);

        log.info(session + " загружен за " + (System.currentTimeMillis() - timings) + "ms");
        return session;
    }

    public int syncGetCountPlayersByIp(String ip) {
        // Counts accounts whose last_ip matches and that were online within maxAccountLimitedDays;
        // the day count is an int joined into the SQL. A missing record gives 0.
        Record record = SQL.getJooq().fetchOne("SELECT COUNT(*) as count FROM `players` WHERE `last_ip`=? and last_online > now() - interval " + maxAccountLimitedDays + " day", ip);

        return record == null ? 0 : record.get("count", int.class);
    }

    /**
     * For example, "ab" fails on length, "Steve_1" passes, and a name that mixes a Cyrillic letter
     * into Latin ones fails the final check.
     */
    public boolean isValidName(String name) {
        if (name.length() < MIN_LEN_NAME) return false;
        if (!NAME_PATTERN.matcher(name).matches()) return false;

        return NAME_INCOMPATIBLE_PATTERN.stream().filter(pattern -> pattern.matcher(name).find()).count() < 2;
    }

    public boolean isNeedAddEmail(Session session) {
        // A saved email ends the check first, whatever the online time or permission.
        if (StringUtils.isNotBlank(session.getPlayerData().getEmail())) return false;
        if (session.getPlayerData().getSecondsOnline() > NEED_ADD_EMAIL_ONLINE_SECONDS) return true;
        if (session.hasPermission("drasavel.security.needmailcode")) return true;

        return false;
    }

    @SneakyThrows
    public void setSession(PendingConnection connection, Session session) {
        InitialHandler_listener.set(connection, new InjectListenerInfo(connection.getListener(), session));
    }

    protected Integer createOrLoadIdByName(Session session) {
        try {
            String name = session.getName();

            // Matches the exact name or "name#suffix". Underscore is a LIKE wildcard, so it is
            // escaped with "!" and an ESCAPE clause is added; for example, "a_b" searches for
            // "a!_b#%".
            Result<Record> players = SQL.getJooq().fetch(String.format("SELECT `name` FROM `players` WHERE `name`=? OR `name` LIKE ? %s", name.contains("_") ? "ESCAPE '!'" : ";"), name, String.format("%s#%%", name.contains("_") ? name.replace("_", "!_") : name));
            if (players.size() > 0) {
                // Takes the highest numeric suffix after "#"; a plain name or a non-numeric suffix
                // counts as 0.
                OptionalInt index = players.map(record -> record.<String>get("name", String.class)).stream()
                    .mapToInt(str -> {
                        String[] split = str.split("#");
                        if (split.length == 2 && NumberUtils.isParsable(split[1])) return Integer.parseInt(split[1]);
                        return 0;
                    }).max();
                int maxIndex = 0;
                // The list is non-empty here, so a max always exists and maxIndex is at least 1.
                // For example, rows "Bob", "Bob#0" and "Bob#2" give 3, and "Bob" alone gives 1.
                if (index.isPresent()) maxIndex = index.getAsInt()+1;
                log.info(String.format("В базе нашли %d ников с именем %s, меняем последний на %s", players.size(), session.getName(), session.getName()+"#"+maxIndex));
                // Renames only the row holding the exact name, which frees it for the new account;
                // if only suffixed rows exist, nothing changes.
                SQL.getJooq().execute("UPDATE `players` SET `name`=? WHERE `name`=?", session.getName()+"#"+maxIndex, session.getName());
            }

        } catch (Exception e) {
            // Any failure while freeing the name is logged and swallowed, and the lookup or insert
            // below still runs.
            log.severe("Ошибка проверки на освобождение ника " + session.getName() + " для нового аккаунта.");
            e.printStackTrace();
        }

        Integer id = null;
        // If the rename succeeded, no row has this name any more and the insert path runs; if the
        // rename failed, the existing row's id is returned.
        Record record = SQL.getJooq().fetchOne("SELECT `id` FROM `players` WHERE `name`=? LIMIT 1", session.getName());
        if (record != null) id = record.get("id", int.class);

        if (id == null) {
            PendingConnection connection = session.getPendingConnection();
            String serverIp = PlayerUtils.getServerIp(connection);
            // Version, last IP and server IP each fill both the current and the registration
            // columns of the new row.
            SQL.getJooq().execute("INSERT INTO `players`(`name`, `lang`, `last_online`, `registration`, `region`, `last_ip`, `email`, `version`, `auto_login`, `premium`, `reg_version`, `reg_ip`,`last_server_ip`, `reg_server_ip`) \n" +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                session.getName(), session.getLang().ordinal(), new Timestamp(session.getPlayerData().getLastOnline()), new Timestamp(session.getPlayerData().getRegistration()), session.getPlayerData().getRegion(), session.getPlayerData().getLastIp(), session.getPlayerData().getEmail(), session.getPlayerData().getVersion(), session.getPlayerData().isAutoLogin(), session.getPlayerData().isPremium(), session.getPlayerData().getVersion(), session.getPlayerData().getLastIp(), serverIp, serverIp
            );

            // The id is read back by name rather than taken from a generated key; it stays null if
            // that lookup finds nothing.
            record = SQL.getJooq().fetchOne("SELECT `id` FROM `players` WHERE `name`=? LIMIT 1", session.getName());

            if (record != null) id = record.get("id", int.class);
        }

        return id;
    }

    public boolean syncCheckMultiAccount(Session session) {
        // Uses the connection's host string, which is the same form compared against last_ip.
        String ip = session.getPendingConnection().getAddress().getHostString();
        // The check is at or above the limit: with maxAccountToLimited = 2, a third account from
        // an IP with two recent accounts is disconnected and false is returned.
        if (syncGetCountPlayersByIp(ip) >= maxAccountToLimited) {
            PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("мультиакк", session.getLang(), "%count%", String.valueOf(maxAccountToLimited)));

            return false;
        }

        return true;
    }

    public Set<String> getPremiumCache() {
        return premiumCache;
    }

    public void addPremiumCache(String name) {
        // Adds the name locally right away, then publishes the name and "true" joined by "☭" on
        // the Redis channel "premium.change" asynchronously.
        premiumCache.add(name);
        AsyncScheduler.run(() -> Redis.getJedis().publish("premium.change", name + "☭true"));
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public BungeePermissionService getBungeePermissionService() {
        return bungeePermissionService;
    }

    public TwoFactorAuthenticationService getTwoFactorAuthenticationService() {
        return twoFactorAuthenticationService;
    }

    public PlayerLoggerService getPlayerLoggerService() {
        return playerLoggerService;
    }

    public JavaMailService getJavaMailService() {
        return javaMailService;
    }

    public BotService getBotService() {
        return botService;
    }

    public BukkitServerService getServerService() {
        return serverService;
    }

    public OnlinePlayerService getOnlinePlayerService() {
        return onlinePlayerService;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public int getMaxAccountToLimited() {
        return maxAccountToLimited;
    }

    public int getMaxAccountLimitedDays() {
        return maxAccountLimitedDays;
    }

    public int getLimitConfirm() {
        return limitConfirm;
    }

    public int getBanTimeLimitConfirm() {
        return banTimeLimitConfirm;
    }

    public int getLimitMessage() {
        return limitMessage;
    }

    public int getLimitJoinSecond() {
        return limitJoinSecond;
    }

    public int getBanTimeNotActive() {
        return banTimeNotActive;
    }

    public int getBanTimeLimitMessage() {
        return banTimeLimitMessage;
    }

    /**
     * Exposes the reflective handle to the connection's listener field that setSession writes
     * through.
     */
    public Field getInitialHandler_listener() {
        return InitialHandler_listener;
    }

    public static SessionService getInstance() {
        return instance;
    }

}
