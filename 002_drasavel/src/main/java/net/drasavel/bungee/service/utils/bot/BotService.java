/*
 * Keeps a per-proxy in-memory cache of bot users, chats, reprimands and models loaded from SQL
 * tables, and ties them to VK, Discord and Telegram bot clients. On startup it reads config and
 * subscribes to Redis channels. Once AfterServerStartupEvent arrives it builds the clients. A
 * proxy with is-main-bot true starts them and relays staff notifications, while other proxies only
 * construct them and load users. Mutations change the in-memory lists at once, write SQL on
 * AsyncScheduler, then publish a type☭id message on bot-update so every subscribed proxy reloads
 * its lists through update. Link requests and login codes live only in the memory of each proxy.
 */
package net.drasavel.bungee.service.utils.bot;

import com.google.common.collect.Collections2;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Data;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.guild.GuildService;
import net.drasavel.bungee.service.player.mail.MailService;
import net.drasavel.bungee.service.player.permission.BungeePermissionService;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.service.staff.punishment.PunishmentPacket;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.statistics.featurestatistic.FeatureStatisticService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.DiscordBot;
import net.drasavel.bungee.service.utils.bot.api.TelegramBot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.objects.BotLink;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.objects.Chat;
import net.drasavel.bungee.service.utils.bot.objects.Model;
import net.drasavel.bungee.service.utils.bot.objects.Properties;
import net.drasavel.bungee.service.utils.bot.objects.Reprimand;
import net.drasavel.bungee.service.utils.bot.worker.BotChooseBestPlayerWorker;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.LastServerService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.api.StatisticService;
import net.drasavel.core.util.ClassLoaderUtils;
import net.drasavel.core.util.bot.BotController;
import net.maxim724.event.api.method.Subscribe;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class BotService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(BotService.class.getName());
    /**
     * Set in onInit so static callers reach the Spring bean through getInstance; it is null until
     * the bean is initialised.
     */
    private static BotService instance;

    @Autowired
    private PlayerLoggerService serverLoggerService;

    @Autowired
    private DisplayNameService displayNameService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private PlayerService playerService;

    @Autowired
    private PunishmentService punishmentService;

    @Autowired
    private OnlinePlayerService onlinePlayerService;

    @Autowired
    private SessionService sessionService;

    @Autowired
    private LastServerService lastServerService;

    @Autowired
    private BukkitServerService bukkitServerService;

    @Autowired
    private MailService mailService;

    @Autowired
    private StatisticService statisticService;

    @Autowired
    private GuildService guildService;

    @Autowired
    private AbstractApplicationContext context;

    /**
     * Read from config key enabled in onEnable; when false, onEnable returns early and both init
     * methods log and stop.
     */
    private boolean enabled;

    /**
     * Ids from config key blacklisted, defaulting to 1, 2, 3; add/removeBlacklisted save it
     * straight back, and onDisable saves it again on the main proxy.
     */
    private List<Integer> blacklisted = new ArrayList<>();

    /**
     * Login code per session: sendCode fills it, getCode reads it, and onQuit drops it on
     * disconnect.
     */
    private final Map<Session, Integer> codes = new HashMap<>();
    /**
     * Pending link requests received on the bot-link channel; each stays until a prune message
     * finds its expire time already passed.
     */
    private final List<BotLink> linkRequests = new ArrayList<>();
    /**
     * Replaced wholesale by each reload from bot_users, so a loop that took the old reference
     * keeps iterating the old list; the berry timer iterates a copy for the same reason.
     */
    private List<BotPlayer> botPlayers = new LinkedList<>();
    private List<Reprimand> reprimands = new LinkedList<>();
    private List<Model> models = new LinkedList<>();
    private List<Chat> chats = new LinkedList<>();

    private LinkedHashMap<String, String> bests = new LinkedHashMap<>();

    private VkBot vkBot;
    private DiscordBot discordBot;
    private TelegramBot telegramBot;

    /**
     * From config key is-main-bot; it decides which Redis channels are subscribed and whether bot
     * clients are started or only constructed.
     */
    private boolean isMainBot;
    /**
     * Guards botSubscribe so that onEnable, which afterConfigReload calls again, does not add a
     * second set of Redis listeners; once set it is never reset.
     */
    private boolean subscribed;
    private int maxRewardCoins;

    private Boolean showImportant = false;

    /**
     * Runs when Spring builds the bean: publishes the instance, ensures the daily_best_users table
     * exists, then reads config and subscribes through onEnable. Bot clients are not built here;
     * that waits for AfterServerStartupEvent.
     */
    @PostConstruct
    public void onInit() {
        instance = this;
        log.info("Инициализация BotService (@PostConstruct)");

        SQL.getJooq().execute("CREATE TABLE IF NOT EXISTS `daily_best_users`(\n" +
                " `name` varchar(50) NOT NULL,\n" +
                " `reward` int(7) NOT NULL,\n" +
                " `date` timestamp NOT NULL DEFAULT NOW()\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8;");

        onEnable();
    }

    /**
     * Can be called more than once, since Redis subscription happens only on the first enabled
     * call. With enabled false it returns before reading is-main-bot, so isMainBot keeps its
     * previous value, which is false on a fresh bean.
     */
    public void onEnable() {
        enabled = getConfig().getOrSet("enabled", true);

        if (!enabled) {
            log.info("Не включаем BotService, так как в конфиге enabled = " + enabled);
            return;
        }

        log.info("Включаем BotService");

        isMainBot = getConfig().getOrSet("is-main-bot", true);
        if (!isMainBot) {
            log.info("На этой банже будут доступны только вспомогательные функции BotService");
        }

        if (!subscribed) {
            subscribed = true;
            botSubscribe();
        }
        // getOrSet writes the default when the key is missing; wrapping it in an ArrayList gives a
        // growable default, because a bare Arrays.asList list is fixed-size and would reject
        // addBlacklisted.
        blacklisted = getConfig().getOrSet("blacklisted", new ArrayList<>(Arrays.asList(1, 2, 3)));
        // The configured reward cap goes into a static field on BotChooseBestPlayerWorker, not
        // into this class's maxRewardCoins field.
        BotChooseBestPlayerWorker.maxRewardCoins = getConfig().getOrSet("max-daily-reward-coins", 500);
    }

    /**
     * Every enabled proxy listens on bot-update (cache reloads) and bot-link (link requests and
     * pruning). Only the main proxy also relays notification channels and the staff and player
     * chat channels to the bots. The split uses isMainBot as read by the first enabled onEnable,
     * and later reloads do not change these subscriptions.
     */
    private void botSubscribe() {
        Redis.getJedis().subscribe((channel, message) -> update(message), "bot-update");
        Redis.getJedis().subscribe((channel, message) -> handleLinkRequest(message), "bot-link");
        if (isMainBot) {
            // bot-notify and bot-important are both forwarded with the same marker to the
            // chat.staff.admins target.
            Redis.getJedis().subscribe((channel, message) -> BotController.sendStaffMessage("❗️", message, "chat.staff.admins"), "bot-notify");

            Redis.getJedis().subscribe((channel, message) -> BotController.sendStaffMessage("❗️", message, "chat.staff.admins"), "bot-important");

            adminMessageSubscribe();
        }
    }

    /**
     * Registers the main proxy's relays: game events are turned into staff messages, and the three
     * chat channels are passed straight to the matching chat on each bot client that exists.
     */
    private void adminMessageSubscribe() {
        antiCheatSubscribe();
        questionsSubscribe();
        modellerSubscribe();
        punishSubscribe();

        Redis.getJedis().subscribe((channel, message) -> sendMessageStaff(message), "chat.staff.bot");
        Redis.getJedis().subscribe((channel, message) -> sendMessagePlayers(message), "chat.players.bot");
        Redis.getJedis().subscribe((channel, message) -> sendMessageStaffAdmins(message), "chat.staff.admins");
    }

    /**
     * punish.broadcast carries a serialized Lang-to-text map, so it is subscribed on a byte
     * channel and only the RU text is forwarded.
     */
    private void punishSubscribe() {
        Redis.getJedis().subscribe((channel, data) -> {
            Map<net.drasavel.core.api.Lang, String> punishMessage = (Map<net.drasavel.core.api.Lang, String>) ClassLoaderUtils.deserialize(data);
            BotController.sendStaffMessage("❗️", punishMessage.get(net.drasavel.core.api.Lang.RU), "chat.staff.bot");
        }, "punish.broadcast".getBytes(StandardCharsets.UTF_8));

        // A kick packet becomes a staff message only when isBroadcast is true; the name lookups
        // run on AsyncScheduler rather than in the subscriber callback.
        Redis.getJedis().subscribe((channel, message) -> {
            PunishmentPacket packet = PunishmentPacket.deserialize(message);
            if (packet.isBroadcast()) {
                AsyncScheduler.run(() -> {
                    // %sender% receives the display name of the packet's player id and %name% the
                    // name of the punishBy player; the template with a cause is used only when the
                    // cause string is non-empty.
                    String name = displayNameService.getDisplayName(packet.getPlayerId());
                    net.drasavel.core.api.Message kickMessage;
                    if (!packet.getPunishmentCause().isEmpty()) {
                        kickMessage = new net.drasavel.core.api.Message("кикнут_игрок_с_причиной", "%cause%", packet.getPunishmentCause(), "%sender%", name, "%name%", playerService.getPlayer(packet.getPunishBy()).getName());
                    } else {
                        kickMessage = new net.drasavel.core.api.Message("кикнут_игрок", "%sender%", name, "%name%", playerService.getPlayer(packet.getPunishBy()).getName());
                    }

                    BotController.sendStaffMessage("➡️", kickMessage.translate(net.drasavel.core.api.Lang.RU), "chat.staff.bot");
                });
            }
        }, "punishment.kick".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Forwards modeller-notify text unchanged to the staff bot chat.
     */
    private void modellerSubscribe() {
        Redis.getJedis().subscribe((channel, message) -> BotController.sendStaffMessage("⚡️", message, "chat.staff.bot"), "modeller-notify");
    }

    /**
     * All three handlers split on ☭ and read fixed positions, so a message with too few parts
     * throws ArrayIndexOutOfBoundsException inside the listener. answer.ask and answer.admin skip
     * part 0, while new.ask starts reading at part 0.
     */
    private void questionsSubscribe() {
        Redis.getJedis().subscribe((channel, message) -> {
            String[] data = message.split("☭");
            String playerName = data[1];
            String adminName = data[2];
            String questionText = data[3];
            String answer = data[4];
            BotController.sendStaffMessage("✅", "Ответ на вопрос. Игрок " + playerName + " спросил: " + questionText + ". Администратор " + adminName + " ответил: " + answer, "chat.staff.bot");
        }, "answer.ask");

        Redis.getJedis().subscribe((channel, packet) -> {
            String[] data = packet.split("☭");
            String adminDisplayName = data[1];
            String sessionToDisplayName = data[2];
            String message = data[3];
            BotController.sendStaffMessage("➡️", Message.getTranslation("answer.admin", Lang.RU, "%admin%", adminDisplayName, "%player%", sessionToDisplayName, "%text%", message), "chat.staff.bot");
        }, "answer.admin");

        Redis.getJedis().subscribe((channel, packet) -> {
            String[] data = packet.split("☭");
            String server = data[0];
            String player = data[1];
            String lang = data[2];
            String text = data[3];
            BotController.sendStaffMessage("➡️", Message.getTranslation("new.ask.bot", Lang.RU, "{server}", server, "{player}", player, "{lang}", lang, "{text}", text), "chat.staff.bot");
        }, "new.ask");
    }

    /**
     * Expects sessionId☭checkId☭server. The first two parts must parse as ints, or
     * NumberFormatException is thrown before anything is sent. Example: 15☭3☭hub1 reports session
     * 15 breaking check 3 on hub1.
     */
    private void antiCheatSubscribe() {
        Redis.getJedis().subscribe((channel, message) -> {
            String[] data = message.split("☭");
            int sessionId = Integer.parseInt(data[0]);
            int checkId = Integer.parseInt(data[1]);
            String server = data[2];
            BotController.sendStaffMessage("⚠️", "Игрок " + sessionId + " нарушает " + checkId + " на сервере " + server, "chat.staff.admins");
        }, "cheatmanager.violate");
    }

    /**
     * Builds the bot clients once the server has started. The main proxy also schedules a
     * clear_old_links publish on bot-link, first after one minute and then every minute, which
     * makes every subscribed proxy prune expired link requests in handleLinkRequest. Both kinds of
     * proxy register the unlink and code commands.
     */
    @Subscribe
    public void on(AfterServerStartupEvent event) {
        log.info("Инициализация BotService (@Subscribe)");
        if (isMainBot) {
            this.initBotApiMain();
            AsyncScheduler.timer(() -> Redis.getJedis().publish("bot-link", "clear_old_links"), 1, 1, TimeUnit.MINUTES);
        } else {
            this.initBotApiOthers();
        }

        BungeeUtils.registerCommand(new UnlinkBotCommand());
        BungeeUtils.registerCommand(new BotCodeCommand());
    }

    /**
     * Repeats the shutdown and startup path with fresh config. onDisable saves state, onEnable
     * rereads keys without subscribing again, then the clients are rebuilt as in
     * on(AfterServerStartupEvent). Each call schedules another clear_old_links timer and registers
     * the two commands again.
     */
    @Override
    public void afterConfigReload() {
        log.info("Инициализация BotService (afterConfigReload)");

        onDisable();
        onEnable();

        if (isMainBot) {
            this.initBotApiMain();
            AsyncScheduler.timer(() -> Redis.getJedis().publish("bot-link", "clear_old_links"), 1, 1, TimeUnit.MINUTES);
        } else {
            this.initBotApiOthers();
        }

        BungeeUtils.registerCommand(new UnlinkBotCommand());
        BungeeUtils.registerCommand(new BotCodeCommand());
    }

    /**
     * On the main proxy the config is reloaded from disk first and only then is blacklisted
     * written, so the in-memory list is saved over the latest file contents. The shutdown of this
     * proxy is then announced to the admins chat.
     */
    @PreDestroy
    public void onDisable() {
        if (isMainBot) {
            this.getConfig().reload();
            this.getConfig().setAndSave("blacklisted", blacklisted);
        }

        BungeeUtils.disablePackage(this);
        BotController.sendStaffMessage("❌", "Бот выключился на " + BotUtils.parseProxyName(ServerUtils.CURRENT_SERVER_NAME), "chat.staff.admins");
    }

    /**
     * Path for non-main proxies. The three clients are constructed but never started, each in its
     * own try so one failure does not stop the others. A failed construction leaves the field as
     * it was, null on first run. Only bot_users is loaded, and asynchronously, so lookups see the
     * empty or previous list until the load finishes.
     */
    private void initBotApiOthers() {

        if (!enabled) {
            log.severe("BotService выключен в конфигурации");
            return;
        }
        log.info("Инициализация BotService (initBotApiOthers)");

        BungeeUtils.registerListener(this);

        try {
            vkBot = new VkBot(getConfig());
        } catch (Exception e) {
            log.warning("VK Бот не создался!");
        }

        try {
            discordBot = new DiscordBot(getConfig());
        } catch (Exception e) {
            log.warning("DS Бот не создался!");
        }

        try {
            telegramBot = new TelegramBot(getConfig());
        } catch (Exception e) {
            log.warning("TG Бот не создался!");
        }

        AsyncScheduler.run(() -> {
            // Same query and mapping as updatePlayers: every row gets null player data and
            // Lang.RU.
            botPlayers = SQL.getJooq().fetch("SELECT * FROM `bot_users` ORDER BY `id`").stream().map(record -> new BotPlayer(record.get("id", int.class), new Properties(record.get("properties", String.class)), null, net.drasavel.core.api.Lang.RU)).collect(Collectors.toList());

            BotController.sendStaffMessage("⚡️", "Поддержка функций бота теперь доступна на прокси " + BotUtils.parseProxyName(ServerUtils.CURRENT_SERVER_NAME) + ".", "chat.staff.admins");
        });
    }

    /**
     * Starts each client in its own try, so one failed network leaves the other two running; if
     * start throws after construction, the field still holds the unstarted client. Players, chats
     * and reprimands load asynchronously and the startup report counts them after loading. Models
     * are not loaded here, so the report shows the models list as it currently stands.
     */
    private void initBotApiMain() {
        if (!enabled) {
            log.severe("Модуль выключен в конфигурации");
            return;
        }
        log.info("Инициализация BotService (initBotApiMain)");

        BungeeUtils.registerListener(this);

        try {
            vkBot = new VkBot(getConfig());
            vkBot.start();
        } catch (Exception e) {
            log.warning("VK Бот не запустился!");
            e.printStackTrace();
        }

        try {
            discordBot = new DiscordBot(getConfig());
            discordBot.start();
        } catch (Exception e) {
            log.warning("DS Бот не запустился!");
            e.printStackTrace();
        }

        try {
            telegramBot = new TelegramBot(getConfig());
            telegramBot.start();
        } catch (Exception e) {
            log.warning("TG Бот не запустился!");
            e.printStackTrace();
        }

        AsyncScheduler.run(() -> {
            updatePlayers();
            updateChats();
            updateReprimands();

            BotController.sendStaffMessage("✅", "Бот запустился, прокси: " + ServerUtils.CURRENT_SERVER_NAME + "\n👤 Пользователей: " + botPlayers.size() + "\n👥 Чатов: " + chats.size() + "\n‼ Выговоров: " + reprimands.size() + "\n💃 Моделей: " + models.size(), "chat.staff.admins");
        });

        // BotCommand is registered only on the main proxy.
        BungeeUtils.registerCommand(new BotCommand());

        // Berry decay runs one minute after start and then every ten minutes. Each user holding
        // more than 228 berries has a 10% chance (nextInt(100) below 10) to lose one berry and be
        // told over VK. With 300 berries a hit leaves 299; at 229 a hit leaves 228, after which
        // the user is no longer checked. Iterating a copy keeps the loop steady while setProperty
        // removes and re-adds the same entry.
        AsyncScheduler.timer(() -> {
            for (BotPlayer botPlayer : new ArrayList<>(getBotPlayers())) {
                int berries = botPlayer.getProperties().get("berries", 0);
                if (berries > 228) {
                    Random random = new Random(System.currentTimeMillis());
                    boolean rotted = random.nextInt(100) < 10;
                    if (rotted) {
                        berries -= 1;
                        setProperty(botPlayer, "berries", berries);
                        getVkBot().sendMessage(botPlayer.getVk(), Message.getTranslation("bot.command.berry.rotted", botPlayer.getLang(), "{berries}", String.valueOf(berries)));
                    }
                }
            }
        }, 1, 10, TimeUnit.MINUTES);
    }

    /**
     * Drops any pending login code when the player leaves, so a code does not stay after the
     * connection ends.
     */
    @EventHandler
    public void onQuit(PlayerDisconnectEvent event) {
        this.clearCode(Session.getSession(event.getPlayer()));
    }

    /**
     * Reloads cached lists in response to bot-update messages; only the part before ☭ is used.
     * User types reload players and then run on into the chat case, which reloads chats only on
     * the main proxy. Model types do nothing. Reprimand types reload reprimands on the main proxy
     * and then run on into default, which reloads all three lists on any proxy. So does any other
     * type string.
     */
    public void update(String message) {
        AsyncScheduler.run(() -> {
            System.out.println("Получили данные обновления, тип " + message);
            String[] data = message.split("☭");

            switch (data[0]) {
                case "newUser":
                case "deleteUser":
                case "updateUser":
                case "updateUserMain":
                case "updateUserAdmin":
                case "updateUserProperty":
                    updatePlayers();
                case "newChat":
                case "updateChat":
                    if (isMainBot) {
                        updateChats();
                    }
                    break;
                case "renameModel":
                case "removeModel":
                    break;
                case "addReprimand":
                case "takeReprimand":
                    if (isMainBot) {
                        updateReprimands();
                    }
                default:
                    updatePlayers();
                    updateChats();
                    updateReprimands();
                    break;
            }
        });
    }

    /**
     * A new link arrives as newlink☭userId☭social☭socialId☭code☭expireMillis, with newlink matched
     * case-insensitively. Any other first part, such as the timer's clear_old_links, removes every
     * request whose expire time is before the current epoch millis. Example: a request with expire
     * set 1000 ms in the past is dropped on the next prune.
     */
    public void handleLinkRequest(String message) {
        log.info("Handling link request " + message);
        String[] data = message.split("☭");
        if (data[0].equalsIgnoreCase("newlink")) {
            int user = Integer.parseInt(data[1]);
            String social = data[2];
            long socialId = Long.parseLong(data[3]);
            String code = data[4];
            long expiry = Long.parseLong(data[5]);
            linkRequests.add(new BotLink(user, social, socialId, code, expiry));
        } else {
            linkRequests.removeIf(botLink -> botLink.getExpire() < System.currentTimeMillis());
        }
    }

    /**
     * Replaces the list with a fresh one from bot_users ordered by id; player data is left null
     * and the language is set to RU for every row.
     */
    private void updatePlayers() {
        botPlayers = SQL.getJooq().fetch("SELECT * FROM `bot_users` ORDER BY `id`").stream().map(record -> new BotPlayer(record.get("id", int.class), new Properties(record.get("properties", String.class)), null, net.drasavel.core.api.Lang.RU)).collect(Collectors.toList());
    }

    /**
     * Same replace-wholesale reload for bot_chats, ordered by id.
     */
    private void updateChats() {
        chats = SQL.getJooq().fetch("SELECT * FROM `bot_chats` ORDER BY `id`").stream().map(record -> new Chat(record.get("id", int.class), new Properties(record.get("properties", String.class)))).collect(Collectors.toList());
    }

    /**
     * Deprecated and not called from this class; replaces models with all rows of the models
     * table, ordered by id.
     */
    @Deprecated
    public void updateModels() {
        models = new ArrayList<>();
        models = SQL.getJooq().fetch("SELECT * FROM `models` ORDER BY `id`").stream().map(record -> new Model(record.get("id", int.class), record.get("creator", int.class), record.get("name", String.class), record.get("time", Timestamp.class))).collect(Collectors.toList());
    }

    /**
     * active is kept as an int: 1 while active, and 0 after takeReprimand.
     */
    private void updateReprimands() {
        reprimands = SQL.getJooq().fetch("SELECT * FROM `bot_reprimands` ORDER BY `id`").stream().map(record -> new Reprimand(record.get("id", int.class), record.get("playerId", int.class), record.get("reason", String.class), record.get("date", Timestamp.class), record.get("active", int.class))).collect(Collectors.toList());
    }

    /**
     * Publishes on bot-update from AsyncScheduler. The type string is the whole message, for
     * example updateChat☭12, and receivers act only on the part before ☭.
     */
    public void updateAll(String type) {
        AsyncScheduler.run(() -> Redis.getJedis().publish("bot-update", type));
    }


    public List<Chat> getChats() {
        return chats;
    }

    /**
     * Linear search; null when no cached chat has the id.
     */
    public Chat getChatById(int id) {
        return chats.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * Properties are persisted asynchronously. The staff notice is sent at once on the caller's
     * thread, before the write is known to have succeeded.
     */
    public void updateChat(Chat chat) {
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("UPDATE `bot_chats` SET `properties`=? WHERE `id`=?", chat.getProperties().toString(), chat.getId());
            updateAll("updateChat☭" + chat.getId());
        });
        BotController.sendStaffMessage("❗️", "update chat " + chat.toString(), "chat.staff.admins");
    }

    /**
     * The chat is added locally first so getChatById finds it at once; the insert and the
     * bot-update broadcast follow asynchronously, and the broadcast then reloads the list from the
     * table.
     */
    public void newChat(int id) {
        Chat chat = new Chat(id, new Properties());
        chats.add(chat);
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("INSERT INTO `bot_chats` (`id`, `properties`) VALUES (?,?)", chat.getId(), chat.getProperties().toString());
            updateAll("newChat☭" + chat.getId());
        });
        BotController.sendStaffMessage("❗️", "new chat " + chat, "chat.staff.admins");
    }

    public List<BotPlayer> getBotPlayers() {
        return botPlayers;
    }

    /**
     * When a main account matches, the consumer runs on AsyncScheduler with the loaded PlayerData.
     * Otherwise it runs synchronously with null, so callers must handle both threads.
     */
    public void getPlayerDataByNetwork(Bot bot, long id, Consumer<PlayerData> consumer) {
        BotPlayer botPlayer = getMainBotPlayerByNetwork(bot, id);
        if (botPlayer != null) {
            AsyncScheduler.run(() -> {
                PlayerData playerData = this.playerService.getPlayer(botPlayer.getId());
                consumer.accept(playerData);
            });
        } else {
            consumer.accept(null);
        }
    }

    /**
     * Matches on the platform id of the given bot's type; for any other Bot type it returns null,
     * not an empty list.
     */
    public List<BotPlayer> getAllBotPlayersByNetwork(Bot bot, long id) {
        if (bot instanceof VkBot) {
            return botPlayers.stream().filter(it -> it.getVk() == id).collect(Collectors.toList());
        } else if (bot instanceof DiscordBot) {
            return botPlayers.stream().filter(it -> it.getDs() == id).collect(Collectors.toList());
        } else if (bot instanceof TelegramBot) {
            return botPlayers.stream().filter(it -> it.getTg() == id).collect(Collectors.toList());
        } else {
            return null;
        }
    }

    /**
     * Like getBotPlayerByNetwork, but limited to entries flagged main; findAny gives no ordering
     * guarantee if several match.
     */
    @Nullable
    public BotPlayer getMainBotPlayerByNetwork(Bot bot, long id) {
        if (bot instanceof VkBot) {
            return botPlayers.stream().filter(it -> it.getVk() == id && it.isMain()).findAny().orElse(null);
        } else if (bot instanceof DiscordBot) {
            return botPlayers.stream().filter(it -> it.getDs() == id && it.isMain()).findAny().orElse(null);
        } else if (bot instanceof TelegramBot) {
            return botPlayers.stream().filter(it -> it.getTg() == id && it.isMain()).findAny().orElse(null);
        } else {
            return null;
        }
    }

    @Nullable
    public BotPlayer getBotPlayerByNetwork(Bot bot, long id) {
        if (bot instanceof VkBot) {
            return botPlayers.stream().filter(it -> it.getVk() == id).findAny().orElse(null);
        } else if (bot instanceof DiscordBot) {
            return botPlayers.stream().filter(it -> it.getDs() == id).findAny().orElse(null);
        } else if (bot instanceof TelegramBot) {
            return botPlayers.stream().filter(it -> it.getTg() == id).findAny().orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Finds the entry for id, then scans the list in order for an entry whose VK, Discord or
     * Telegram id equals that entry's and is non-zero. The scan includes the entry itself, so the
     * result can be the same player. Example: A has vk=5, ds=0, and B earlier in the list has
     * vk=5, ds=7, so B is returned. An unknown id, or an entry with all three ids zero, gives
     * null.
     */
    public BotPlayer getAlreadyConnectedBotByPlayerId(int id) {
        BotPlayer botPlayer = getBotPlayerById(id);

        if (botPlayer == null)
            return null;

        // first entry sharing at least one non-zero linked account id
        for (BotPlayer target : botPlayers) {
            if (((target.getVk() == 0 && botPlayer.getVk() == 0) || target.getVk() != botPlayer.getVk()) && ((target.getDs() == 0 && botPlayer.getDs() == 0) || target.getDs() != botPlayer.getDs()) && ((target.getTg() == 0 && botPlayer.getTg() == 0) || target.getTg() != botPlayer.getTg()))
                continue;
            return target;
        }
        return null;
    }


    /**
     * Same match rule as getAlreadyConnectedBotByPlayerId, but collects every match in list order.
     * The player's own entry is included when it has a non-zero id, and an unknown id gives an
     * empty list.
     */
    public List<BotPlayer> getAllBotPlayersById(int id) {
        BotPlayer botPlayer = getBotPlayerById(id);
        List<BotPlayer> accounts = new ArrayList<>();
        if (botPlayer == null) return accounts;
        for (BotPlayer target : botPlayers) {
            if (((target.getVk() == 0 && botPlayer.getVk() == 0) || target.getVk() != botPlayer.getVk()) &&
                    ((target.getDs() == 0 && botPlayer.getDs() == 0) || target.getDs() != botPlayer.getDs()) &&
                    ((target.getTg() == 0 && botPlayer.getTg() == 0) || target.getTg() != botPlayer.getTg())) {
                continue;
            }
            accounts.add(target);
        }
        return accounts;
    }

    /**
     * Null when no entry with this id is flagged main.
     */
    @Nullable
    public BotPlayer getMainBotPlayerById(int id) {
        return botPlayers.stream().filter(it -> it.getId() == id && it.isMain()).findAny().orElse(null);
    }

    @Nullable
    public BotPlayer getBotPlayerById(int id) {
        return botPlayers.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * Runs entirely on AsyncScheduler: sets the admin flag, writes properties, then announces and
     * publishes updateUserAdmin. An unknown id is ignored without a message.
     * playerService.getPlayer must return data for the announcement to build.
     */
    public void setAdmin(int id, int value) {
        AsyncScheduler.run(() -> {
            BotPlayer botPlayer = getBotPlayerById(id);
            if (botPlayer == null) return;
            botPlayers.remove(botPlayer);
            botPlayer.setAdmin(value);
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            botPlayers.add(botPlayer);
            PlayerData playerData = playerService.getPlayer(botPlayer.getId());
            BotController.sendStaffMessage("❗️", "Админка бота установлена на " + value + " игроку " + playerData.getName(), "chat.staff.admins");
            updateAll("updateUserAdmin☭" + botPlayer.getId());
        });
    }

    /**
     * Only the VK id is used to find the current main account. A main entry sharing the given
     * player's VK id is demoted and saved before the given one is promoted. Example: entries 10
     * and 11 both have vk=77 and 10 is main; calling with 11 saves 10 as main=0, then 11 as
     * main=1, then publishes updateUserMain☭11.
     */
    public void setMainBot(BotPlayer botPlayer) {
        AsyncScheduler.run(() -> {
            BotPlayer currentMain = getMainBotPlayerByNetwork(this.getVkBot(), botPlayer.getVk());
            if (currentMain != null) {
                botPlayers.remove(currentMain);
                currentMain.setMain(0);
                SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", currentMain.getProperties().toString(), currentMain.getId());
                botPlayers.add(currentMain);
                System.out.println("Обновление пользователя, main=0 для " + currentMain.toString());
            }

            botPlayers.remove(botPlayer);
            botPlayer.setMain(1);
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            botPlayers.add(botPlayer);
            System.out.println("Обновление пользователя, main=1 для " + botPlayer.toString());
            updateAll("updateUserMain☭" + botPlayer.getId());
        });
    }

    /**
     * The in-memory properties change at once, so readers on this proxy see the value immediately.
     * The database write and updateUserProperty broadcast follow asynchronously, and the broadcast
     * makes every proxy reload players from the table. Removing and re-adding moves the entry to
     * the end of the list.
     */
    public void setProperty(BotPlayer botPlayer, String setting, String value) {
        botPlayers.remove(botPlayer);
        botPlayer.getProperties().put(setting, value);
        botPlayers.add(botPlayer);
        log.info("Обновление пользователя, " + setting + "=" + value + " для " + botPlayer.toString());
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUserProperty☭" + botPlayer.getId());
        });
    }

    /**
     * Same flow as the String overload, for boolean values.
     */
    public void setProperty(BotPlayer botPlayer, String setting, boolean value) {
        botPlayers.remove(botPlayer);
        botPlayer.getProperties().put(setting, value);
        botPlayers.add(botPlayer);
        log.info("Обновление пользователя, " + setting + "=" + value + " для " + botPlayer.toString());
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUserProperty☭" + botPlayer.getId());
        });
    }

    /**
     * Same flow for numbers; the berry timer uses this overload with an int.
     */
    public void setProperty(BotPlayer botPlayer, String setting, Number value) {
        botPlayers.remove(botPlayer);
        botPlayer.getProperties().put(setting, value);
        botPlayers.add(botPlayer);
        log.info("Обновление пользователя, " + setting + "=" + value + " для " + botPlayer.toString());
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUserProperty☭" + botPlayer.getId());
        });
    }

    /**
     * Creates an entry with admin 0 and main 1, the flag order that linkExists also uses, and the
     * given ids, where 0 means that platform is not linked. The entry goes into the list before
     * the ally lookup so the lookup by id can find it. Zero ids are then filled from an ally
     * sharing a non-zero id: vk=0, ds=42 with an ally vk=9, ds=42 becomes vk=9, ds=42. The insert
     * and newUser broadcast run asynchronously.
     */
    public void linkNew(PlayerData playerData, long vk, long ds, long tg) {
        BotPlayer botPlayer = new BotPlayer(playerData.getId(), new net.drasavel.bungee.service.utils.bot.objects.Properties(), playerData, net.drasavel.core.api.Lang.RU);

        botPlayer.setData(vk, ds, tg, 0, 1);
        this.botPlayers.add(botPlayer);

        BotPlayer ally = getAlreadyConnectedBotByPlayerId(botPlayer.getId());
        if (ally != null) {
            if (vk == 0 && ally.getVk() != 0)
                vk = ally.getVk();
            if (ds == 0 && ally.getDs() != 0)
                ds = ally.getDs();
            if (tg == 0 && ally.getTg() != 0)
                tg = ally.getTg();
        }

        botPlayers.remove(botPlayer);
        botPlayer.setData(vk, ds, tg, 0, 1);
        botPlayers.add(botPlayer);

        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("INSERT INTO `bot_users` (`id`, `properties`) VALUES (?, ?);", playerData.getId(), botPlayer.getProperties().toString());
            updateAll("newUser☭" + playerData.getId());
        });
    }

    /**
     * With no existing entry, it creates one holding only the given platform id, inserts it and
     * grants the first-link reward. Otherwise it sets that platform on the existing entry in
     * place, without the remove/add step used elsewhere. It then saves, notifies staff and grants
     * a reward based on how many platforms are now linked.
     */
    public void linkNew(BotPlayer botPlayer, PlayerData playerData, long id, String platform) {
        if (botPlayer == null) {
            BotPlayer newBotPlayer = new BotPlayer(playerData.getId(), new net.drasavel.bungee.service.utils.bot.objects.Properties(), playerData, net.drasavel.core.api.Lang.RU);

            newBotPlayer.setByPlatform(id, platform);

            this.botPlayers.add(newBotPlayer);

            AsyncScheduler.run(() -> {
                SQL.getJooq().fetch("INSERT INTO `bot_users` (`id`, `properties`) VALUES (?, ?);", playerData.getId(), newBotPlayer.getProperties().toString());
                updateAll("newUser☭" + playerData.getId());
            });

            giveFirstFreeReward(Session.getSession(playerData.getId()), platform);

        } else {
            botPlayer.setByPlatform(id, platform);

            AsyncScheduler.run(() -> {
                SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
                updateAll("updateUser☭" + botPlayer.getId());
            });

            BotController.sendStaffMessage("❗️", "update user " + botPlayer, "chat.staff.admins");

            giveFreeReward(botPlayer, platform);
        }
    }

    /**
     * Grants group pro for 30 days, sends the completion translation key
     * free_donate.<type>.completed and records a freedonate_linked statistic for the session.
     */
    private void giveFirstFreeReward(Session session, String type) {
        log.info("Выдаю награду " + session.getName() + " за привязку 1 аккаунта " + type);

        BungeePermissionService.getInstance().getPermissionService().addGroup(session.getId(), "pro", ChronoUnit.DAYS, 30);
        session.sendTranslation("free_donate." + type + ".completed");
        FeatureStatisticService.getInstance().saveFeatureStatistic(session.getId(), "freedonate_linked", "skyblock", type);
    }

    /**
     * Counts non-zero platform ids after the link: 1 gives pro for 3 days, 2 queues a command row
     * for server hub adding 500 gold coins, 3 gives guru for 7 days, and 0 gives no reward but
     * still sends the message. Example: VK and Telegram linked, Discord 0, count 2, coin command.
     * The command insert runs on the caller's thread, unlike the async writes around it.
     */
    private void giveFreeReward(BotPlayer botPlayer, String type) {
        int countLinkedAccounts = 0;

        if (botPlayer.getDs() != 0) countLinkedAccounts++;
        if (botPlayer.getVk() != 0) countLinkedAccounts++;
        if (botPlayer.getTg() != 0) countLinkedAccounts++;

        net.drasavel.bungee.api.Session session = net.drasavel.bungee.api.Session.getSession(botPlayer.getPlayerData().getId());

        log.info("Выдаю награду " + session.getName() + " за привязку " + countLinkedAccounts + " аккаунта.");

        if (countLinkedAccounts == 1) {
            BungeePermissionService.getInstance().getPermissionService().addGroup(session.getId(), "pro", ChronoUnit.DAYS, 3);

        } else if (countLinkedAccounts == 2) {
            SQL.getJooq().execute("INSERT INTO `commands_que` (`player_id`, `command`, `type`, `server_name`) VALUES (?,?,1,'hub')", session.getId(), "coins add gold " + session.getName() + " 500");
        } else if (countLinkedAccounts == 3) {
            BungeePermissionService.getInstance().getPermissionService().addGroup(session.getId(), "guru", ChronoUnit.DAYS, 7);
        }

        session.sendTranslation("free_donate." + type + ".completed");
        FeatureStatisticService.getInstance().saveFeatureStatistic(botPlayer.getPlayerData().getId(), "freedonate_linked", "skyblock", type);
    }

    /**
     * Same ally merge as the first linkNew, but for an existing entry. Zero ids are taken from an
     * ally sharing a non-zero id, and the admin and main flags are kept by reading them before
     * setData rewrites them.
     */
    public void linkExists(BotPlayer
                                   botPlayer, long vk, long ds, long tg) {
        BotPlayer ally = getAlreadyConnectedBotByPlayerId(botPlayer.getId());
        if (ally != null) {
            if (vk == 0 && ally.getVk() != 0)
                vk = ally.getVk();
            if (ds == 0 && ally.getDs() != 0)
                ds = ally.getDs();
            if (tg == 0 && ally.getTg() != 0)
                tg = ally.getTg();
        }

        botPlayers.remove(botPlayer);
        botPlayer.setData(vk, ds, tg, botPlayer.isAdmin() ? 1 : 0, botPlayer.isMain() ? 1 : 0);
        botPlayers.add(botPlayer);

        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUser☭" + botPlayer.getId());
        });

        BotController.sendStaffMessage("❗️", "update user " + botPlayer, "chat.staff.admins");
    }

    /**
     * Compares the given value against VK ids only, not against player ids.
     */
    public boolean hasLinkedAccounts(int id) {
        return botPlayers.stream().anyMatch(it -> it.getVk() == id);
    }

    /**
     * A missing bot user counts as not admin.
     */
    public boolean isAdmin(BotPlayer botPlayer) {
        return botPlayer != null && botPlayer.isAdmin();
    }


    public List<Model> getModels() {
        return models;
    }

    public Model getModelById(int id) {
        return models.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    public Model getModelByName(String name) {
        return models.stream().filter(it -> it.getName().equals(name)).findAny().orElse(null);
    }

    public List<Model> getModelByCreator(int id) {
        return models.stream().filter(it -> it.getCreator() == id).collect(Collectors.toList());
    }

    /**
     * The table row is matched by the old name, captured before the in-memory rename. update
     * ignores the renameModel type, so this broadcast does not reload model lists on other
     * proxies.
     */
    public Model renameModel(Model model, String newName) {
        String oldName = model.getName();
        AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `models` SET `name`=? WHERE `name`=?;", newName, oldName));
        models.remove(model);
        model.setName(newName);
        models.add(model);
        updateAll("renameModel☭" + model.getId());
        return model;
    }

    /**
     * Deletes by name rather than by id; as with renameModel, update does nothing for this
     * broadcast type.
     */
    public void removeModel(Model model) {
        AsyncScheduler.run(() -> SQL.getJooq().execute("DELETE FROM `models` WHERE `name`=?;", model.getName()));
        models.remove(model);
        updateAll("removeModel☭" + model.getId());
    }

    public List<Integer> getBlacklisted() {
        return blacklisted;
    }

    public Boolean isBlacklisted(Integer id) {
        return blacklisted.contains(id);
    }

    /**
     * Saves config on every change. A duplicate id is appended again, because the list is not
     * checked first.
     */
    public void addBlacklisted(Integer id) {
        blacklisted.add(id);
        getConfig().setAndSave("blacklisted", blacklisted);

        BotController.sendStaffMessage("❗️", "@id" + id + " внесен в ЧС бота", "chat.staff.admins");
    }

    /**
     * Since id is an Integer, List.remove(Object) runs and removes the first equal value, not the
     * element at that index. An id not in the list leaves it unchanged, but the config is still
     * saved and staff are still notified.
     */
    public void removeBlacklisted(Integer id) {
        blacklisted.remove(id);
        getConfig().setAndSave("blacklisted", blacklisted);

        BotController.sendStaffMessage("❗️", "@id" + id + " удален из ЧС бота", "chat.staff.admins");
    }

    /**
     * Includes inactive reprimands; callers filter on getActive when they need a live count.
     */
    public List<Reprimand> getReprimandsByPlayerId(int playerId) {
        return reprimands.stream().filter(it -> it.getPlayerId() == playerId).collect(Collectors.toList());
    }

    public Reprimand getReprimandById(int id) {
        return reprimands.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * The new id is the current list size plus one, so with 4 reprimands cached the next is 5. The
     * active count is taken from the cache right after adding, so it already includes this
     * reprimand. The name lookup and staff message run asynchronously.
     */
    public void addReprimand(Integer playerId, String reason) {
        Reprimand reprimand = new Reprimand(reprimands.size() + 1, playerId, reason, new Timestamp(System.currentTimeMillis()), 1);
        reprimands.add(reprimand);
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("INSERT INTO `bot_reprimands` (`id`, `playerId`, `reason`, `date`, `active`) VALUES (?, ?, ?, ?, ?);", reprimand.getId(), reprimand.getPlayerId(), reprimand.getReason(), reprimand.getDate(), reprimand.getActive());
            updateAll("addReprimand☭" + reprimand.getId());
        });
        List<Reprimand> activeReprimands = getReprimandsByPlayerId(playerId).stream().filter(it -> it.getActive() == 1).collect(Collectors.toList());

        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(playerId);
            BotController.sendStaffMessage("❗️", playerData.getName() + " получил выговор " + activeReprimands.size() + "/3 за " + reprimand.getReason(), "chat.staff.admins");
        });
    }

    /**
     * reprimandId must be in the cache; otherwise getReprimandById returns null and setActive
     * throws NullPointerException. playerId is used only for the count and the message, not to
     * check who owns the reprimand. The count is taken after the change, so it no longer includes
     * this one.
     */
    public void takeReprimand(Integer playerId, Integer reprimandId) {
        Reprimand reprimand = getReprimandById(reprimandId);
        reprimands.remove(reprimand);
        reprimand.setActive(0);
        reprimands.add(reprimand);
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_reprimands` SET `active`=0 WHERE `id`=?;", reprimandId);
            updateAll("takeReprimand☭" + reprimand.getId());
        });
        List<Reprimand> activeReprimands = getReprimandsByPlayerId(playerId).stream().filter(it -> it.getActive() == 1).collect(Collectors.toList());

        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(playerId);
            BotController.sendStaffMessage("❗️", playerData.getName() + " теряет выговор #" + reprimandId + " выданный за " + reprimand.getReason() + ", теперь у него " + activeReprimands.size() + "/3.", "chat.staff.admins");
        });
    }

    /**
     * Ranks all cached users by berries, highest first, with one batched display-name lookup.
     * Lines are written for ranks 1 to 10. The caller's rank is recorded wherever it falls and
     * shown in the footer, or 0 if no entry equals the caller. Example: a caller ranked 14th sees
     * ten lines and position 14. Users with equal counts keep the HashMap's iteration order.
     */
    public String getBerriesTop(BotPlayer botPlayer) {

        Map<BotPlayer, Integer> preTop = new HashMap<BotPlayer, Integer>();
        StringBuilder stringBuilder = new StringBuilder(Message.getTranslation("bot.command.berry.top_header", botPlayer.getLang()));

        // A user whose berries property cannot be read is logged and left out of the ranking.
        for (BotPlayer session : getBotPlayers())
            try {
                preTop.put(session, session.getProperties().get("berries", 0));
            } catch (Exception e) {
                System.out.println("Ошибка на сессии " + session.toString());
                e.printStackTrace();
            }

        Map<BotPlayer, Integer> top = new LinkedHashMap<>();
        preTop.entrySet().stream()
                .sorted(Map.Entry.<BotPlayer, Integer>comparingByValue().reversed())
                .forEachOrdered(x -> top.put(x.getKey(), x.getValue()));

        List<TopData> topList = new ArrayList<>();

        top.forEach((topUser, integer) -> topList.add(new TopData(topUser, integer)));

        Map<Integer, String> names = displayNameService.getDisplayNames(Collections2.transform(topList, TopData::getBotPlayer).stream().map(BotPlayer::getId).collect(Collectors.toList()));

        int i = 0;
        int position = 0;
        for (TopData topData : topList) {
            i++;
            if (topData.botPlayer.equals(botPlayer)) {
                position = i;
                if (i > 10) continue;
            }
            // Only ranks 1 to 10 are written. Each line mentions the VK id followed by the display
            // name, which appears as null when the batch lookup returned no name for that id.
            if (i < 11) {
                stringBuilder.append(i).append(". @id").append(topData.botPlayer.getVk()).append(" (").append(names.get(topData.botPlayer.getId())).append(") - ").append(topData.count).append("\n");
            }

        }

        stringBuilder.append(Message.getTranslation("bot.command.berry.top_position", botPlayer.getLang(), "{pos}", String.valueOf(position), "{count}", String.valueOf(botPlayer.getProperties().get("berries", 0))));
        return stringBuilder.toString();
    }

    /**
     * Sends to whichever clients exist; a client whose construction failed on first run is null
     * and skipped. Discord reads its chat ids through getBotData.
     */
    public void sendMessageStaff(String message) {
        if (vkBot != null) {
            vkBot.sendMessage(vkBot.getStaffChatId(), message);
        }

        if (telegramBot != null) {
            telegramBot.sendMessage(telegramBot.getStaffChatId(), message);
        }

        if (discordBot != null) {
            discordBot.sendMessage(discordBot.getBotData().getStaffChatId(), message);
        }
    }

    /**
     * Same fan-out as sendMessageStaff, to each client's player chat.
     */
    public void sendMessagePlayers(String message) {
        if (vkBot != null) {
            vkBot.sendMessage(vkBot.getPlayerChatId(), message);
        }

        if (telegramBot != null) {
            telegramBot.sendMessage(telegramBot.getPlayerChatId(), message);
        }

        if (discordBot != null) {
            discordBot.sendMessage(discordBot.getBotData().getPlayerChatId(), message);
        }
    }

    /**
     * Same fan-out, to each client's staff-admins chat.
     */
    public void sendMessageStaffAdmins(String message) {
        if (vkBot != null) {
            vkBot.sendMessage(vkBot.getStaffAdminsChatId(), message);
        }

        if (telegramBot != null) {
            telegramBot.sendMessage(telegramBot.getStaffAdminsChatId(), message);
        }

        if (discordBot != null) {
            discordBot.sendMessage(discordBot.getBotData().getStaffAdminsChatId(), message);
        }
    }

    public void logAction(int playerId, String info) {
        serverLoggerService.log(playerId, info);
    }

    /**
     * After BotUtils resolves the buyer's PlayerData, it announces the purchase to the players bot
     * chat. If the buyer has a main bot entry, it also thanks them on VK, so vkBot must exist at
     * that point.
     */
    public void onDonate(String donater, String donate) {
        BotUtils.getPlayerData(donater, playerData -> {

            String name = displayNameService.getDisplayName(playerData.getId());

            BotController.sendStaffMessage("⚡️", "\uD83D\uDD25 Игрок " + name + " купил " + donate + ".", "chat.players.bot");

            BotPlayer botPlayer = getMainBotPlayerById(playerData.getId());
            if (botPlayer != null) {
                vkBot.sendMessage(botPlayer.getVk(), "\uD83D\uDC9A Спасибо за покупку!\n\nВы только что приобрели " + donate);
            }
        });
    }

    /**
     * Priority -64 is BungeeCord's lowest, so this handler runs before higher-priority ones. While
     * the sender has vkbot_check metadata, every chat line is cancelled and treated as a code
     * attempt for the VKBotStage stored under auth. Any failure, including a non-numeric message,
     * sends the wrong-code translation.
     */
    @EventHandler(priority = -64)
    public void chat(ChatEvent event) {
        net.drasavel.bungee.api.Session sender = net.drasavel.bungee.api.Session.getSession((ProxiedPlayer) event.getSender());
        String message = event.getMessage();
        if (sender.hasMetadata("vkbot_check")) {
            event.setCancelled(true);

            net.drasavel.bungee.service.player.session.stage.Stage stage = (net.drasavel.bungee.service.player.session.stage.Stage) sender.getMetadata("auth");
            net.drasavel.bungee.service.player.session.stage.VKBotStage vkBot = (net.drasavel.bungee.service.player.session.stage.VKBotStage) stage;
            try {
                vkBot.check(Integer.parseInt(message));
            } catch (Throwable throwable) {
                sender.sendTranslation("botauth_неверный_код");
            }
        }
    }

    /**
     * The code is drawn from 0 to 9998 and sent without padding, so 42 is sent as 42. It replaces
     * any earlier code for the session, and the message also shows the connecting IP. The session
     * needs a main bot entry, or the method logs and stores no code, and vkBot must exist.
     */
    public void sendCode(Session session) {
        SecureRandom random = new SecureRandom();
        int code = random.nextInt(9999);
        String ip = session.getPendingConnection().getAddress().getHostString();

        BotPlayer botPlayer = getMainBotPlayerById(session.getId());
        if (botPlayer == null) {
            log.severe("BotPlayer null для игрока " + session.getName());
            return;
        }

        vkBot.sendMessage(botPlayer.getVk(), "Попытка входа в аккаунт " + session.getDisplayName() + "\nДля подтверждения введите в чат эти цифры: " + code + "\n IP входа: " + ip + ".");

        this.codes.put(session, code);
        log.info("Отправляем игроку " + session.getName() + ":" + botPlayer.getVk() + " код");
    }

    /**
     * Null when no code is pending for the session.
     */
    public Integer getCode(Session session) {
        return codes.get(session);
    }

    public void clearCode(Session session) {
        codes.remove(session);
    }

    /**
     * Both the user id and the exact code string must match; the first match in arrival order
     * wins, and null is returned when none does.
     */
    public BotLink getLink(int user, String code) {
        return linkRequests.stream().filter(botLink -> botLink.getUser() == user && botLink.getCode().equals(code)).findFirst().orElse(null);
    }

    /**
     * First pending request with that social id, whichever platform it came from.
     */
    public BotLink getLinkUsingSocialId(long id) {
        return linkRequests.stream().filter(botLink -> botLink.getSocialId() == id).findFirst().orElse(null);
    }

    public PlayerLoggerService getServerLoggerService() {
        return serverLoggerService;
    }

    public DisplayNameService getDisplayNameService() {
        return displayNameService;
    }

    public PermissionService getPermissionService() {
        return permissionService;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public PunishmentService getPunishmentService() {
        return punishmentService;
    }

    public OnlinePlayerService getOnlinePlayerService() {
        return onlinePlayerService;
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    public LastServerService getLastServerService() {
        return lastServerService;
    }

    public BukkitServerService getBukkitServerService() {
        return bukkitServerService;
    }

    public MailService getMailService() {
        return mailService;
    }

    public StatisticService getStatisticService() {
        return statisticService;
    }

    public GuildService getGuildService() {
        return guildService;
    }

    public AbstractApplicationContext getContext() {
        return context;
    }

    /**
     * Returns the live map, so changes made through it affect sendCode, getCode and clearCode.
     */
    public Map<Session, Integer> getCodes() {
        return codes;
    }

    public List<BotLink> getLinkRequests() {
        return linkRequests;
    }

    public List<Reprimand> getReprimands() {
        return reprimands;
    }

    public int getMaxRewardCoins() {
        return maxRewardCoins;
    }

    public static BotService getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LinkedHashMap<String, String> getBests() {
        return bests;
    }

    public VkBot getVkBot() {
        return vkBot;
    }

    /**
     * Returns the same client object as getVkBot.
     */
    public VkBot getVkBotApi() {
        return vkBot;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    public TelegramBot getTelegramBot() {
        return telegramBot;
    }

    public boolean isMainBot() {
        return isMainBot;
    }

    public Boolean getShowImportant() {
        return showImportant;
    }

    public void setShowImportant(Boolean showImportant) {
        this.showImportant = showImportant;
    }

    @Data
    private static class TopData {
        private final BotPlayer botPlayer;
        private final int count;

        public TopData(BotPlayer botPlayer, int count) {
            this.botPlayer = botPlayer;
            this.count = count;
        }
    }
}
