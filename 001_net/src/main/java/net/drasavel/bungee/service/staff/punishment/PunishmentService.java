/*
 * Manages bans, mutes and kicks across the proxy. It registers the ban and unban commands, stores
 * punishments in SQL and spreads every change through Redis pub/sub. ban and unban write rows
 * off-thread and then publish a message; the subscribers set up in onInit disconnect, redirect or
 * re-query the matching local sessions. Active entries are cached as "banned" and "mute" session
 * metadata, which the event handlers read to block server connections, chat and configured
 * commands. onEnable loads command deny lists and permission-based limits from config, and
 * punishment_limits counts how often each staff member has punished, with rows pruned after a day
 * without update.
 */
package net.drasavel.bungee.service.staff.punishment;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionChatMessageEvent;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.player.permission.PermissionMap;
import net.drasavel.bungee.service.staff.punishment.command.BanByIpCommand;
import net.drasavel.bungee.service.staff.punishment.command.BanByNameCommand;
import net.drasavel.bungee.service.staff.punishment.command.UnbanByIpCommand;
import net.drasavel.bungee.service.staff.punishment.command.UnbanByNameCommand;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AnticheatNotificationPacket;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.ClassLoaderUtils;
import net.drasavel.core.util.Try;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.BinaryJedisPubSubListener;
import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class PunishmentService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(PunishmentService.class.getName());

    /**
     * Binary channel for ready-made punishment announcements: each payload is a serialized
     * Map<Lang, String>, and every local session gets the text for its own language.
     */
    public final static byte[] broadcastChannel = "punish.broadcast".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private BotService botService;

    @Autowired
    private DisplayNameService displayNameService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private BukkitServerService serverService;


    @Autowired
    private PlayerService playerService;

    @Autowired
    private OnlinePlayerService onlinePlayerService;

    /**
     * Lower-cased, trimmed commands that a muted player may not run; only the first word of a
     * typed command is compared, case-insensitively.
     */
    private List<String> denyCommandMute;

    /**
     * Same as the mute list but checked for players holding an active cached ban entry, such as
     * those kept on 2b2t.
     */
    private List<String> denyCommandBan;

    /**
     * Keyed by the child keys under "count-limits" in config, for example "ban" from the default;
     * each map gives a permission-based maximum count read by getCountLimit.
     */
    private final Map<String, PermissionMap<Integer>> limits = new HashMap<>();

    /**
     * Permission-to-maximum ban duration pairs parsed from "ban-limit"; getTimeLimit passes 0 as
     * the fallback when a lookup yields nothing.
     */
    private final PermissionMap<Long> limitBan = new PermissionMap<>();

    private final PermissionMap<Long> limitMute = new PermissionMap<>();

    /**
     * Permission-to-level pairs from "donate-levels"; canPunish only lets a staff member punish
     * someone whose level is strictly lower.
     */
    private final PermissionMap<Integer> donateLevel = new PermissionMap<>();

    /**
     * Runs once after Spring injection: registers commands, starts cleanup, subscribes to the four
     * Redis channels and loads config last through onEnable.
     */
    @PostConstruct
    public void onInit() {

        // Each command class is registered twice, once for BAN and once for MUTE, so eight
        // commands share this service and its limits.
        BungeeUtils.registerCommand(new BanByIpCommand(PunishmentType.BAN, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new BanByNameCommand(PunishmentType.BAN, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new BanByIpCommand(PunishmentType.MUTE, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new BanByNameCommand(PunishmentType.MUTE, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new UnbanByIpCommand(PunishmentType.BAN, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new UnbanByNameCommand(PunishmentType.BAN, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new UnbanByIpCommand(PunishmentType.MUTE, this, permissionService, displayNameService, playerService));
        BungeeUtils.registerCommand(new UnbanByNameCommand(PunishmentType.MUTE, this, permissionService, displayNameService, playerService));

        // Initial delay 0, so cleanup runs at startup and then every hour; the inner run moves the
        // SQL work onto a separate async task.
        AsyncScheduler.timer(() -> {
            AsyncScheduler.run(() -> {
                // Count rows whose last_update is over a day old are removed, which resets a staff
                // member's punishment count for isPossible.
                SQL.getJooq().execute("DELETE FROM `punishment_limits` WHERE `last_update` < NOW() - INTERVAL 1 DAY");
                // Expired punishments are dropped from the live table; the history copies made by
                // the trigger created in onEnable are not touched.
                SQL.getJooq().execute("DELETE FROM `punishments` WHERE `expires_on` < ?", new Timestamp(System.currentTimeMillis()));
            });
        }, 0, 1, TimeUnit.HOURS);

        // Every proxy, including the one that published, receives each packet and acts only on its
        // own sessions.
        Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, message) -> {
            PunishmentPacket packet = PunishmentPacket.deserialize(message);
            PunishmentType punishmentType = packet.getPunishmentType();

            if (punishmentType.equals(PunishmentType.KICK)) {
                // The lookup is done before the async task; on proxies where the player is not
                // connected it gives null and only the broadcast part below runs.
                final Session session = Session.getSession(packet.getPlayerId());

                AsyncScheduler.run(() -> {
                    if (session != null) {
                        if (packet.haveCause()) {
                            PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("вы_были_кикнуты",
                                    session.getLang(), "%cause%", packet.getPunishmentCause()));
                        } else {
                            PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("вы_были_кикнут_без_причины",
                                    session.getLang()));
                        }
                    }

                    // The broadcast runs whether or not the kicked player is on this proxy.
                    if (packet.isBroadcast()) {
                        String name = displayNameService.getDisplayName(packet.getPunishBy());
                        String kickedName = displayNameService.getDisplayName(packet.getPlayerId());
                        if (packet.haveCause()) {
                            MessageUtils.broadcast("кикнут_игрок_с_причиной", "%cause%", packet.getPunishmentCause(),
                                    "%sender%", name, "%name%", kickedName);
                        } else {

                            MessageUtils.broadcast("кикнут_игрок", "%sender%", name ,
                                    "%name%", kickedName);
                        }
                    }

                });
            } else {

                int playerId = packet.getPlayerId();
                String playerIp = packet.getPlayerIp();
                int punishBy = packet.getPunishBy();
                // The Banned built from id and optional IP decides, through isEqual, which local
                // sessions this packet affects.
                Banned banned = new Banned(playerId, playerIp == null ? null : playerIp);

                long punishmentTime = packet.getPunishmentTime();
                // For ban and mute packets this holds the length in milliseconds passed to ban,
                // not an end time; for example 3600000 becomes 3600 seconds for display below.
                long punishmentDelay = packet.getPunishmentDuration();
                String punishmentCause = packet.getPunishmentCause();

                List<Session> sessions = Session.getSessions().stream().filter(banned::isEqual).collect(Collectors.toList());
                if (punishmentType.equals(PunishmentType.BAN)) {

                    sessions.forEach(session -> {
                        String time = TimeUtils.displaySecond(punishmentDelay / 1000, session.getLang());
                        String banMessage = Message.getTranslation("вы_забанены", session.getLang(), "%cause%", punishmentCause, "%time%", time);

                        ServerInfo serverInfo = PlayerUtils.getServerInfo(session.getPlayer());
                        // A player already on a running 2b2t server is kept there as punishment
                        // unless the cause contains '*'; in every other case the player is
                        // disconnected with the ban message.
                        if (serverInfo != null && serverInfo.getName().equals("2b2t") && serverService.getStatus(serverInfo.getName()) != null) {
                            if (!checkPunish2B2T(punishmentCause)) {
                                // The entry is built from packet values, ending at start plus
                                // duration, so the jail takes effect at once without waiting for a
                                // database read.
                                PunishmentEntry punishmentEntry = new PunishmentEntry(punishmentType, punishBy, banned, new Timestamp(punishmentTime),
                                        new Timestamp(punishmentTime + punishmentDelay), punishmentCause);
                                session.getPlayer().connect(serverInfo);
                                session.getPlayer().sendMessage(new TextComponent(banMessage));
                                session.sendTranslation("2b2t.тюрьма");
                                // Caching the entry makes the ServerConnectEvent handler keep
                                // sending this player back to 2b2t.
                                session.setMetadata("banned", punishmentEntry);
                            } else PlayerUtils.disconnect(session.getPendingConnection(), banMessage);
                        } else {
                            PlayerUtils.disconnect(session.getPendingConnection(), banMessage);
                        }
                    });
                } else if (punishmentType.equals(PunishmentType.MUTE)) {
                    // Mutes are not built from the packet; reloadMute queries the table, which ban
                    // filled before it published.
                    sessions.forEach(this::reloadMute);
                }
            }
        }, PunishmentPacket.CHANNEL);

        // Messages here come from unban as "TYPE☭id☭ip"; an absent IP arrives as the text "null"
        // because string concatenation turns a null IP into that word.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split("☭");
            // The first field must be an enum constant name, or valueOf throws and the message is
            // not handled.
            PunishmentType type = PunishmentType.valueOf(data[0]);
            int id = Integer.parseInt(data[1]);
            String ip = data[2];

            Banned banned = new Banned(id, ip.equals("null") ? null : ip);
            if (type.equals(PunishmentType.MUTE)) {
                Session.getSessions().stream().filter(banned::isEqual).forEach(this::reloadMute);
            } else if (type.equals(PunishmentType.BAN)) {
                // Ban reloads are wrapped in Try.ignore, while mute reloads are not.
                Session.getSessions().stream().filter(banned::isEqual).forEach(session -> Try.ignore(() -> reloadBan(session)));
            }
        }, "unmute");

        Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, data) -> {
            Map<Lang, String> punishMessage  =  (Map<Lang,String>) ClassLoaderUtils.deserialize(data);
            for (Session player : Session.getSessions()) {
                player.getPlayer().sendMessage(punishMessage.get(player.getLang()));
            }
        }, broadcastChannel);

        // Anticheat reports are shown only for players that onlinePlayerService knows, and only to
        // sessions flagged "acnotify" at login.
        Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, message) -> {
            AnticheatNotificationPacket packet = AnticheatNotificationPacket.deserialize(message);
            OnlinePlayer onlinePlayer = onlinePlayerService.getPlayer(packet.getUserId());
            if (onlinePlayer != null) {
                String displayName = displayNameService.getDisplayName(onlinePlayer.getId());
                String server = onlinePlayer.getBukkitServerName();
                String reportMessage = packet.getReportMessage();

                for (Session session : Session.getSessions().stream().filter(session -> session.hasMetadata("acnotify"))
                        .collect(Collectors.toList())) {

                    session.sendTranslation("notify.anticheat",
                            "%player%", displayName, "%server%", server, "%violation%", reportMessage);
                }
            }
        }, AnticheatNotificationPacket.CHANNEL);

        // Called here so the deny lists and limits exist before any event or command uses them.
        onEnable();
    }

    @Override
    public void afterConfigReload() {
        // A config reload re-runs the same loading code; put replaces the value for each
        // permission that is still listed.
        onEnable();
    }

    /**
     * Reads config and makes sure the history trigger exists; each limit entry has the form
     * "permission:number", split on ':'.
     */
    public void onEnable() {

        Config config = getConfig();
         // getOrSet returns the configured list, or writes and returns the default when the key is
         // missing.
         denyCommandMute = config.getOrSet("deny-command-mute", Arrays.asList("/t", "/trade")).stream()
                .map(cmd -> cmd.toLowerCase().trim()).collect(Collectors.toList());
         denyCommandBan = config.getOrSet("deny-command-ban", Arrays.asList("/t", "/trade")).stream()
                .map(cmd -> cmd.toLowerCase().trim()).collect(Collectors.toList());

        // The trigger names are read from the current schema so the trigger is created only once,
        // since CREATE TRIGGER on an existing name would fail.
        List<String> triggers = SQL.getJooq().fetch(String.format("SHOW TRIGGERS FROM `%s`", SQL.currentSchemaName())).map(record -> record.get("Trigger", String.class));
        if (!triggers.contains("punishments_history_insert")) {
            // Every insert into punishments is copied to punishments_history, so the history
            // outlives the hourly deletion of expired rows; kicks never touch punishments and are
            // written to history directly by ban.
            SQL.getJooq().execute("CREATE TRIGGER `punishments_history_insert` AFTER INSERT ON `punishments`\n" +
                    " FOR EACH ROW INSERT INTO `punishments_history`(`player_id`, `banned_by`, `cause`, `time`, `expires_on`, `player_ip`, `type`)\n" +
                    "VALUES (NEW.`player_id`, NEW.`banned_by`, NEW.`cause`, NEW.`time`, NEW.`expires_on`, NEW.`player_ip`, NEW.`type`)");
        }

        // Defaults are written only when the key is absent, so edited values are kept.
        config.setIfNotExist("count-limits.ban", Collections.singletonList("drasavel.limit.ban.default:1"));
        config.setIfNotExist("mute-limit", Collections.singletonList("drasavel.limit.time-mute.default:1000"));
        config.setIfNotExist("ban-limit", Collections.singletonList("drasavel.limit.time-ban.default:1000"));
        config.setIfNotExist("donate-levels", Collections.singletonList("drasavel.donate.default:1"));

        config.getStringList("mute-limit").forEach(limit -> {
            try {
                String[] data = limit.split(":");
                // For example "drasavel.limit.time-mute.default:1000" stores 1000 under that
                // permission; a non-numeric value is logged and skipped.
                limitMute.put(data[0], Long.parseLong(data[1]));

            } catch (NumberFormatException e) {
                log.severe("Ошибка загрузки лимита '" + limit + "'");
            }
        });

        config.getStringList("ban-limit").forEach(limit -> {
            try {
                String[] data = limit.split(":");
                limitBan.put(data[0], Long.parseLong(data[1]));

            } catch (NumberFormatException e) {
                log.severe("Ошибка загрузки лимита '" + limit + "'");
            }
        });

        config.getStringList("donate-levels").forEach(limit -> {
            try {
                String[] data = limit.split(":");
                donateLevel.put(data[0], Integer.parseInt(data[1]));

            } catch (NumberFormatException e) {
                log.severe("Ошибка загрузки лимита '" + limit + "'");
            }
        });


        // A fresh map is built for every key under count-limits, then replaces the old one under
        // that key.
        config.getKeys("count-limits").forEach(key -> {
            PermissionMap<Integer> limiter = new PermissionMap<>();
            config.getStringList("count-limits." + key).forEach(limit -> {
                try {
                    String[] data = limit.split(":");
                    limiter.put(data[0], Integer.parseInt(data[1]));
                } catch (NumberFormatException e) {
                    log.severe("Ошибка загрузки лимита '" + key +", параметр: " + limit);
                }
            });

            limits.put(key, limiter);
        });
    }

    /**
     * Blocking database read that returns the active entry of the given type with the latest
     * expiry for the id or the IP, or null when none is active.
     */
    public PunishmentEntry syncLoadBan(Banned banned, PunishmentType type) {
        PunishmentEntry punishmentEntry = null;
        // A null target gives a placeholder entry with id -1 and null fields instead of null.
        if (banned == null) return new PunishmentEntry(null, -1, null, null, null, null);

        StringBuilder query = new StringBuilder("SELECT * FROM `punishments` \n WHERE `type`=? AND `expires_on` > ? AND (");

        boolean or;
        // The assignment records whether an id clause was added, so " OR " is inserted only when
        // both parts exist; for id 5 plus an IP the condition is "(`player_id`=5 OR
        // `player_ip`=?)".
        if (or = banned.hasId()) {
            query.append("`player_id`=").append(banned.getPlayerId());
        }
        if (banned.hasIp()) {
            if (or) query.append(" OR ");
            query.append(" `player_ip`=?");
        }
        query.append(") ORDER BY `expires_on` DESC LIMIT 1");

        // The IP is bound as a third parameter only when its placeholder was appended, keeping the
        // parameter count equal to the number of '?' marks.
        Record record = banned.hasIp()
                ? SQL.getJooq().fetchOne(query.toString(), type.getEnumName(), new Timestamp(System.currentTimeMillis()), banned.getPlayerIp())
                : SQL.getJooq().fetchOne(query.toString(), type.getEnumName(), new Timestamp(System.currentTimeMillis()));

        if (record != null) punishmentEntry = PunishmentEntry.fromRecord(record);

        return punishmentEntry;
    }

    /**
     * Returns every recorded punishment, kicks included, for the player's id or last known IP,
     * grouped by type; a null player gives an empty map.
     */
    public Map<PunishmentType, Collection<PunishmentEntry>> syncLoadPunishmentHistory(PlayerData checkData) {
        if (checkData != null) {
            Result<Record> punishmentHistory = SQL.getJooq().fetch("SELECT * FROM `punishments_history` WHERE(`player_id`=? OR `player_ip`=?)", checkData.getId(), checkData.getLastIp());

            return punishmentHistory.map(PunishmentEntry::fromRecord).stream()
                    .collect(Collectors.groupingBy(PunishmentEntry::getPunishmentType, Collectors.toCollection(HashSet::new)));
        }
        return Collections.emptyMap();
    }

    /**
     * Same grouping for punishments issued by the given staff member, matched on banned_by.
     */
    public Map<PunishmentType, Collection<PunishmentEntry>> syncLoadMadePunishmentHistory(PlayerData moderator) {
        if (moderator != null) {
            Result<Record> punishmentHistory = SQL.getJooq().fetch("SELECT * FROM `punishments_history` WHERE `banned_by`=?", moderator.getId());

            return punishmentHistory.map(PunishmentEntry::fromRecord).stream()
                    .collect(Collectors.groupingBy(PunishmentEntry::getPunishmentType, Collectors.toCollection(HashSet::new)));
        }
        return Collections.emptyMap();
    }

    /**
     * Records and announces a punishment; all database and Redis work runs asynchronously, so the
     * caller gets no result or error.
     */
    public void ban(PunishmentType type, Banned banned, long delayMillisec, @Nullable PlayerData bannedBy, String cause, boolean broadcast) {
        long current = System.currentTimeMillis();
        // Kicks add no live row: the packet goes out first and a history row typed "kick" follows,
        // with 0 standing in for the issuer when bannedBy is null.
        if (type.equals(PunishmentType.KICK)) {
            PunishmentPacket packet = new PunishmentPacket(type, banned.getId(), banned.getPlayerIp(), bannedBy != null ? bannedBy.getId() : 0, current, current, cause, broadcast);
            AsyncScheduler.run(() -> {
                Redis.getJedis().publish(PunishmentPacket.CHANNEL, packet.serialize());
                SQL.getJooq().execute("INSERT INTO `punishments_history` (`player_id`, `banned_by`, `cause`, `type`) VALUES(?,?,?,?)",
                        banned.getId(), bannedBy != null ? bannedBy.getId() : 0, cause, "kick");
            });
        } else {
            AsyncScheduler.run(() -> {
                // Here a null issuer is stored as NULL, unlike the 0 used in packets and kick
                // history.
                SQL.getJooq().execute("INSERT INTO `punishments` (`player_id`, `banned_by`, `cause`, `time`, `expires_on`, `player_ip`, `type`) \n" +
                                "VALUES (?,?,?,?,?,?,?)", banned.getId(), bannedBy == null ? null : bannedBy.getId(), cause,
                        new Timestamp(current), new Timestamp(current + delayMillisec), banned.getPlayerIp(), type.getEnumName());

                // Accounts whose last IP equals the punished IP receive the same punishment, each
                // as its own row and packet.
                if (banned.getPlayerIp() != null) {
                    banAnotherAccountID(type, banned.getPlayerIp(), delayMillisec, bannedBy, cause, broadcast);
                }
                if (banned.hasId()) {
                    // A ban also wipes the player's parkour records.
                    if (type.equals(PunishmentType.BAN))
                        SQL.getJooq().execute("DELETE FROM `player_parkour_records` WHERE `player_id`= '"+ banned.getPlayerId() +"'");
                }

                // Published after the insert, so subscribers that re-query the table, such as
                // reloadMute, find the new row.
                PunishmentPacket packet = new PunishmentPacket(type, banned.getPlayerId(), banned.getPlayerIp(), bannedBy != null ? bannedBy.getId() : 0, current, delayMillisec, cause, broadcast);
                Redis.getJedis().publish(PunishmentPacket.CHANNEL, packet.serialize());

                // A linked bot player is flagged "banned" for any non-kick type, and only when not
                // already set.
                if (botService != null && banned.hasId()) {
                    BotPlayer botPlayer = botService.getBotPlayerById(banned.getId());
                    if (botPlayer != null && !botPlayer.getProperties().get("banned", false)) {
                        botService.setProperty(botPlayer, "banned", true);
                    }
                }
            });
        }
    }

    /**
     * Fetches at most ten accounts whose last IP matches and calls ban for each id present in the
     * returned display-name map, passing an id-only Banned.
     */
    private void banAnotherAccountID(PunishmentType type, String ip, long delayMillisec, PlayerData bannedBy, String cause, boolean broadcast) {
        Result<Record> records = SQL.getJooq().fetch("SELECT `id` FROM `players` WHERE `last_ip`=? LIMIT 10", ip);
        Map<Integer, String> players = displayNameService.getDisplayNames(records.map(record -> record.get("id", int.class)));
        for (int playerId : players.keySet()) {
            ban(type, new Banned(playerId), delayMillisec, bannedBy, cause, broadcast);
        }
    }

    /**
     * Deletes live punishments of one type for the id and/or IP, then tells all proxies through
     * "unmute" to reload; done runs on the async thread afterwards.
     */
    public void unban(PunishmentType type, Banned banned, Runnable done) {
        StringBuilder query = new StringBuilder("DELETE FROM `punishments`\n WHERE `type`=? AND (");
        boolean or;
        // The id is appended as text and only the IP is bound, exactly as in syncLoadBan.
        if (or = banned.hasId()) query.append("`player_id`=").append(banned.getPlayerId());
        if (banned.hasIp()) {
            if (or) query.append(" OR ");
            query.append(" `player_ip`=?");
        }
        query.append(")");

        AsyncScheduler.run(() -> {
            if (banned.hasIp()) {
                SQL.getJooq().execute(query.toString(), type.getEnumName(), banned.getPlayerIp());
            } else {
                SQL.getJooq().execute(query.toString(), type.getEnumName());
            }
            // Sent for bans as well as mutes; the channel name does not limit the type.
            Redis.getJedis().publish("unmute",  type.name()+ "☭" +banned.getPlayerId()+ "☭" +banned.getPlayerIp());
            if (done != null) done.run();
        });
        // The bot flag is cleared at once on the calling thread, before the async delete has
        // necessarily finished.
        if (botService != null && banned.hasId()) {
            BotPlayer botPlayer = botService.getBotPlayerById(banned.getId());
            if (botPlayer != null && botPlayer.getProperties().get("banned", false)) {
                botService.setProperty(botPlayer, "banned", false);
            }
        }
    }

    /**
     * Blocking; true only when an active ban row exists and its entry has not ended.
     */
    public Boolean checkBan(Banned banned) {
        PunishmentEntry ban = syncLoadBan(banned ,PunishmentType.BAN);
        return ban != null && !ban.isEnd();
    }

    /**
     * The metadata is removed at once and put back only when the async lookup finds an active
     * mute, so until then the session is treated as unmuted.
     */
    private void reloadMute(Session session) {
        session.removeMetadata("mute");
        Banned banned = new Banned(session);
        AsyncScheduler.run(() -> {
            PunishmentEntry punishmentEntry = syncLoadBan(banned, PunishmentType.MUTE);
            if (punishmentEntry != null && !punishmentEntry.isEnd()) session.setMetadata("mute", punishmentEntry);
        });
    }

    /**
     * Same pattern as reloadMute for the "banned" metadata.
     */
    private void reloadBan(Session session) {
        session.removeMetadata("banned");
        Banned banned = new Banned(session);
        AsyncScheduler.run(() -> {
            PunishmentEntry punishmentEntry = syncLoadBan(banned, PunishmentType.BAN);
            if (punishmentEntry != null && !punishmentEntry.isEnd()) session.setMetadata("banned", punishmentEntry);
        });
    }

    /**
     * Adds one to the staff member's counter for this type: UPDATE returns the affected row count,
     * and 0 means no row yet, so one is inserted with count 1.
     */
    public void calculateLimit(String type, Session session) {
        if (session == null) return;
        AsyncScheduler.run(() -> {
            if (SQL.getJooq().execute("UPDATE `punishment_limits` SET `count`=`count`+1 WHERE `type`=? AND `player_id`=?",
                    type, session.getId()) == 0) {
                SQL.getJooq().execute("INSERT INTO `punishment_limits` (`player_id`, `type`, `count`) VALUES(?,?,?)",
                        session.getId(), type, 1);
            }
        });
    }

    /**
     * Id-based variant; -1 means there is no staff player, and nothing is counted.
     */
    public void calculateLimit(String type, int session) {
        if (session == -1) return;
        AsyncScheduler.run(() -> {
            if (SQL.getJooq().execute("UPDATE `punishment_limits` SET `count`=`count`+1 WHERE `type`=? AND `player_id`=?",
                    type, session) == 0) {
                SQL.getJooq().execute("INSERT INTO `punishment_limits` (`player_id`, `type`, `count`) VALUES(?,?,?)",
                        session, type, 1);
            }
        });
    }

    /**
     * The callback runs on an async thread when a session is given and at once on the caller's
     * thread when it is null, so callers must handle both.
     */
    public void isPossible(String type, @Nullable Session session, Consumer<Boolean> result) {
        if (session != null) {
            AsyncScheduler.run(() -> {
                Record record = SQL.getJooq().fetchOne("SELECT `count` FROM `punishment_limits` WHERE `type`=? AND `player_id`=?", type, session.getId());
                if (record != null) {
                    // Allowed while count < limit; with the default limit of 1, one recorded
                    // punishment (count 1) already gives false until the row is pruned.
                    result.accept(record.get("count", int.class) < getCountLimit(type, session));
                } else result.accept(true);
            });
        } else result.accept(true);
    }

    /**
     * Id-based variant; -1 is always allowed, like a null session.
     */
    public void isPossible(String type, int session, Consumer<Boolean> result) {
        if (session != -1) {
            AsyncScheduler.run(() -> {
                Record record = SQL.getJooq().fetchOne("SELECT `count` FROM `punishment_limits` WHERE `type`=? AND `player_id`=?", type, session);
                if (record != null) {
                    result.accept(record.get("count", int.class) < getCountLimit(type, session));
                } else result.accept(true);
            });
        } else result.accept(true);
    }

    /**
     * A null admin (console) and self-punishment are always allowed; otherwise levels default to 0
     * and must differ, so two players at level 1 cannot punish each other.
     */
    public Boolean canPunish(@Nullable Session admin, Session victim) {
        if (admin == null) return true;
        if (victim != null && admin.getId() == victim.getId()) return true;

        int admin_lvl = donateLevel.get(admin, 0);
        int player_lvl = donateLevel.get(victim, 0);
        return admin_lvl > player_lvl;
    }

    /**
     * The victim's level is resolved by id through permissionService, for players who need not be
     * online.
     */
    public Boolean canPunish(@Nullable Session admin, int victim) {
        if (admin == null) return true;
        if (victim != -1 && admin.getId() == victim) return true;

        int admin_lvl = donateLevel.get(admin, 0);
        int player_lvl = donateLevel.get(permissionService, victim, 0);
        return admin_lvl > player_lvl;
    }

    /**
     * Both sides are resolved by id; -1 as admin stands for the console.
     */
    public Boolean canPunish(int admin, int victim) {
        if (admin == -1) return true;
        if (victim != -1 && admin == victim) return true;

        int admin_lvl = donateLevel.get(permissionService, admin, 0);
        int player_lvl = donateLevel.get(permissionService, victim, 0);
        return admin_lvl > player_lvl;
    }

    public Map<String, PermissionMap<Integer>> getLimits() {
        return limits;
    }

    /**
     * A null session gets a fixed large cap; KICK and any type other than MUTE or BAN get 0.
     */
    public long getTimeLimit(PunishmentType type, @Nullable Session session) {
        if (session == null) {
            return 315360000000L;
        } else  switch (type) {
            case MUTE: return limitMute.get(session, 0L);
            case BAN: return limitBan.get(session, 0L);
        }
        return 0L;
    }

    /**
     * Id-based variant with no console case.
     */
    public long getTimeLimit(PunishmentType type, int session) {
        switch (type) {
            case MUTE: return limitMute.get(permissionService, session, 0L);
            case BAN: return limitBan.get(permissionService, session, 0L);
        }
        return 0L;
    }

    /**
     * Returns 1 when the type has no configured map, and the map's result with 0 as fallback
     * otherwise, which then refuses every punishment once a counter row exists.
     */
    private int getCountLimit(String type, Session session) {
        return limits.get(type) != null ? limits.get(type).get(session, 0) : 1;
    }

    private int getCountLimit(String type, int session) {
        return limits.get(type) != null ? limits.get(type).get(permissionService, session, 0) : 1;
    }


    /**
     * Checks every server switch of a player with a cached active ban and no bypass permission.
     */
    @EventHandler
    public void on(ServerConnectEvent event) {
        Session session = Session.getSession(event.getPlayer());


        PunishmentEntry ban = session.getMetadata("banned");
        if (ban != null && !ban.isEnd() && !session.hasPermission("drasavel.libs.ban.bypass")) {
            ServerInfo server2b2t = BungeeCord.getInstance().getServerInfo("2b2t");
            // The player is disconnected when the cause contains '*' or 2b2t is missing or has no
            // status; otherwise the connection is redirected there, for example a ban ending in 90
            // seconds shows a remaining time of 90.
            if (checkPunish2B2T(ban.getCause()) || server2b2t == null || serverService.getStatus(server2b2t.getName()) == null) {
                String expiration = TimeUtils.displaySecond((ban.getPunishmentDuration().getTime() - System.currentTimeMillis()) / 1000, session.getLang());
                String banMessage = Message.getTranslation("вы_забанены", session.getLang(), "%cause%", ban.getCause(), "%time%", expiration);
                PlayerUtils.disconnect(session.getPendingConnection(), banMessage);
            } else event.setTarget(server2b2t);
        }
    }

    // A cause containing '*' applies everywhere instead of confining the player to 2b2t
    public static boolean checkPunish2B2T(String cause) {
        return cause.contains("*");
    }

    @EventHandler
    public void on(SessionPostAuthorizationEvent event) {
        final Session session = event.getSession();

        reloadMute(session);
        if (session.hasPermission("drasavel.chat.staff")) session.setMetadata("acnotify", true);
        PunishmentEntry ban = session.getMetadata("banned");
        if (ban != null && !ban.isEnd()) {
            String expiration = TimeUtils.displaySecond((ban.getPunishmentDuration().getTime() - System.currentTimeMillis()) / 1000, session.getLang());
            session.sendTranslation("вы_забанены", "%cause%", ban.getCause(), "%time%", expiration);
            session.sendTranslation("2b2t.тюрьма");
        }
    }

    /**
     * Priority -32 makes this run before handlers at the default priority, so other listeners see
     * the cancellation.
     */
    @EventHandler(priority = -32)
    public void on(SessionChatMessageEvent event) {
       if (event.isCancelled()) return;

       Session session = event.getSender();
       PunishmentEntry mute = session.getMetadata("mute");
       if (mute != null) {
            // For an ended mute, reloadMute clears the metadata at once, so this re-read sees null
            // unless the async lookup has already finished, and the message goes through.
            if (mute.isEnd()) {
                reloadMute(session);
                mute = session.getMetadata("mute");
            }
            if (mute != null) {
                long toEnd = mute.getPunishmentDuration().getTime() - System.currentTimeMillis();

                ServerInfo serverInfo = PlayerUtils.getServerInfo(session.getPlayer());
                // Muted chat is blocked everywhere except on 2b2t, and there too when the cause
                // contains '*'.
                if (checkPunish2B2T(mute.getCause()) || serverInfo == null || !serverInfo.getName().equals("2b2t")) {
                    event.setCancelled(true);
                    session.sendTranslation("у_вас_мут", "%time%", TimeUtils.displaySecond(toEnd / 1000, session.getLang()));
                }
            }
        }

    }

    @EventHandler(priority = -32)
    public void on(ChatEvent event) {
        if (event.isCancelled() || !event.isCommand()) return;

        if (event.getSender() instanceof  ProxiedPlayer) {
            Session session =  Session.getSession((ProxiedPlayer) event.getSender());

            PunishmentEntry mute = session.getMetadata("mute");
            if (mute != null) {
                if (mute.isEnd()) {
                    reloadMute(session);
                    mute = session.getMetadata("mute");
                }

                if (mute != null) {
                    long toEnd = mute.getPunishmentDuration().getTime() - System.currentTimeMillis();

                    // Only the first word is compared, so "/trade Steve" is checked as "/trade".
                    String command = event.getMessage().toLowerCase();
                    if (command.contains(" ")) {
                        command = command.split(" ")[0];
                    }

                    if (denyCommandMute.stream().anyMatch(command::equalsIgnoreCase)) {
                        event.setCancelled(true);
                        session.sendTranslation("у_вас_мут", "%time%", TimeUtils.displaySecond(toEnd / 1000, session.getLang()));
                    }
                }
            }

            // A command already refused for a mute is not checked again for a ban, which avoids a
            // second message.
            if (event.isCancelled()) return;
            PunishmentEntry ban = session.getMetadata("banned");
            // Unlike the mute branch, an ended ban entry is not reloaded here; it is simply
            // ignored.
            if (ban != null && !ban.isEnd()) {
                String command = event.getMessage().toLowerCase();
                if (command.contains(" ")) {
                    command = command.split(" ")[0];
                }

                if (denyCommandBan.stream().anyMatch(command::equalsIgnoreCase)) {
                    event.setCancelled(true);
                    String expiration = TimeUtils.displaySecond((ban.getPunishmentDuration().getTime() - System.currentTimeMillis()) / 1000, session.getLang());
                    session.sendTranslation("вы_забанены", "%cause%", ban.getCause(), "%time%", expiration);
                }
            }
        }
    }
}
