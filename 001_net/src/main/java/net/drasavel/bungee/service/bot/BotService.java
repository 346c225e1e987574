/*
 * Connects the proxy network to VK, Discord and Telegram bots. It caches linked bot users, staff
 * chats, reprimands and models from SQL, keeps those caches in step across proxies through Redis
 * pub/sub, and relays staff, punishment, question and anti-cheat events to staff chats. Startup
 * has two stages: the post-construct hook reads config and subscribes to Redis channels, and the
 * server-startup event creates the bot clients and loads the caches. Only the proxy whose name
 * matches the configured main name starts the clients, takes the staff relay channels and runs
 * timers. Mutators change the local cache first, then write SQL and publish a "bot-update" message
 * asynchronously so every proxy reloads.
 */
package net.drasavel.bungee.service.bot;

import com.google.common.collect.Collections2;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Timestamp;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Data;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.api.DiscordBot;
import net.drasavel.bungee.service.bot.api.TelegramBot;
import net.drasavel.bungee.service.bot.api.VkBot;
import net.drasavel.bungee.service.bot.objects.BotLink;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.bungee.service.bot.objects.Chat;
import net.drasavel.bungee.service.bot.objects.Model;
import net.drasavel.bungee.service.bot.objects.Properties;
import net.drasavel.bungee.service.bot.objects.Reprimand;
import net.drasavel.bungee.service.guild.GuildService;
import net.drasavel.bungee.service.mail.MailService;
import net.drasavel.bungee.service.punishment.PunishmentPacket;
import net.drasavel.bungee.service.punishment.PunishmentService;
import net.drasavel.bungee.service.session.SessionService;
import net.drasavel.bungee.service.session.stage.Stage;
import net.drasavel.bungee.service.session.stage.VKBotStage;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.TimeUtils;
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
import net.maxim724.event.api.method.Subscribe;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.BinaryJedisPubSubListener;
import ua.lokha.jediswrapper.JedisPubSubListener;

/**
 * Spring bean that is also registered as a proxy event listener inside the initBotApi methods;
 * onQuit and chat fire only after that registration.
 */
@Service
public class BotService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(BotService.class.getName());

    /**
     * Assigned in onInit, so getInstance returns null until Spring has constructed this bean.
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

    /**
     * Replaced by the config list in onEnable, whose default holds 1, 2 and 3. It is saved back on
     * every add or remove, and by the main proxy in onDisable.
     */
    private List<Integer> blacklisted = new ArrayList<>();

    /**
     * At most one pending login code per session. sendCode writes it, getCode reads it, and onQuit
     * drops it when the player disconnects.
     */
    private final Map<Session, Integer> codes = new HashMap<>();
    /**
     * Pending social link requests received on "bot-link". Each subscribed proxy holds its own
     * copy, and entries whose expiry is past are pruned when a message other than newlink arrives.
     */
    private final List<BotLink> linkRequests = new ArrayList<>();

    /**
     * These caches are replaced wholesale by the update methods, so a caller holding an earlier
     * reference keeps seeing the previous snapshot.
     */
    private List<BotPlayer> botPlayers = new LinkedList<>();
    private List<Reprimand> reprimands = new LinkedList<>();
    private List<Model> models = new LinkedList<>();
    private List<Chat> chats = new LinkedList<>();

    /**
     * While false, sendMessageAdmins drops every message flagged important, which includes all
     * traffic from the "bot-important" channel.
     */
    private Boolean showImportant = false;

    /**
     * These stay null until the startup event or a config reload builds the clients.
     * sendMessageAdmins and sendMessageModers check for null first.
     */
    private VkBot vkBot;
    private DiscordBot discordBot;
    private TelegramBot telegramBot;

    @Autowired
    private AbstractApplicationContext context;
    private boolean enabled;
    private String mainBotName;

    private boolean isMainBot;

    /**
     * Fixed Telegram chat that receives every admin notice and several relayed events.
     */
    private final long telegramMainRoom = -622969025L;

    @PostConstruct
    public void onInit() {
        instance = this;

        // Read here so the Redis subscriptions below know whether to run. onEnable reads the same
        // keys again with the same defaults.
        enabled = getConfig().getOrSet("enabled", false);
        mainBotName = getConfig().getOrSet("main-bungee-name", "bot");

        // A proxy becomes main only when its own name equals the configured name exactly; the
        // default name is "bot".
        isMainBot = ServerUtils.CURRENT_SERVER_NAME.equals(mainBotName);
        if (enabled) {
            // Subscriptions are made here at construction time, before the startup event creates
            // the bot clients.
            botSubscribe();
            if (isMainBot) {
                adminMessageSubscribe();
            }
        }

        onEnable();
    }

    /**
     * Staff relay channels are subscribed only on the main proxy, so one proxy forwards each event
     * instead of every proxy forwarding it.
     */
    private void adminMessageSubscribe() {
        antiCheatSubscribe();
        questionsSubscribe();
        modellerSubscribe();
        punishSubscribe();
        // Text on "chat.staff.bot" is forwarded unchanged to moderator chats with the info icon.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> informModers(message), "chat.staff.bot");
    }

    private void punishSubscribe() {
        // The "punish.broadcast" payload is a serialized map from Lang to text. The Russian text
        // goes to moderator chats with the warning icon, and the English text goes to Discord
        // inside backticks, which Discord renders as inline code.
        Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, data) -> {
            Map<Lang, String> punishMessage = ClassLoaderUtils.deserialize(data);
            warningModers(punishMessage.get(Lang.RU));
            discordBot.sendMessage(906605911949328454L, "`" + punishMessage.get(Lang.EN) + "`");
        }, "punish.broadcast".getBytes(StandardCharsets.UTF_8));

        // "punishment.kick" carries a serialized PunishmentPacket, and only packets flagged
        // broadcast produce a notice.
        Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, message) -> {
            PunishmentPacket packet = PunishmentPacket.deserialize(message);

            if (packet.isBroadcast()) {
                // The display name and player lookups run on the async scheduler rather than on
                // the Redis listener thread.
                AsyncScheduler.run(() -> {
                    String name = displayNameService.getDisplayName(packet.getPlayerId());
                    Message kickMessage;
                    // As written, %sender% gets the kicked player's display name and %name% gets
                    // the punisher's account name. A non-empty cause selects the template that has
                    // a %cause% slot.
                    if (!packet.getPunishmentCause().isEmpty()) {
                        kickMessage = new Message("кикнут_игрок_с_причиной",
                                "%cause%",
                                packet.getPunishmentCause(),
                                "%sender%",
                                name,
                                "%name%",
                                playerService.getPlayer(packet.getPunishBy()).getName());
                    } else {
                        kickMessage = new Message("кикнут_игрок",
                                "%sender%",
                                name,
                                "%name%",
                                playerService.getPlayer(packet.getPunishBy()).getName());
                    }
                    warningModers(kickMessage.translate(Lang.RU));
                    discordBot.sendMessage(906605911949328454L, "`" + kickMessage.translate(Lang.EN) + "`");
                });
            }
        }, "punishment.kick".getBytes(StandardCharsets.UTF_8));
    }

    private void modellerSubscribe() {
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> informModers(message), "modeller-notify");
    }

    private void questionsSubscribe() {
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // Fields are split on "☭". Index 0 is not read here; indices 1 to 4 are player, admin,
            // question and answer. A payload with fewer than five fields throws inside the
            // listener.
            String[] data = message.split("☭");
            String playerName = data[1];
            String adminName = data[2];
            String questionText = data[3];
            String answer = data[4];

            informSuccessModers("Ответ на вопрос. Игрок " + playerName + " спросил: " + questionText + ". Администратор " + adminName + " ответил: " + answer);
        }, "answer.ask");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, packet) -> {
            // Indices 1 to 3 hold the admin display name, the target display name and the text.
            // The Russian translation goes to a fixed VK peer and the Telegram room; the English
            // one goes to Discord.
            String[] data = packet.split("☭");
            String adminDisplayName = data[1];
            String sessionToDisplayName = data[2];
            String message = data[3];

            vkBot.sendMessage(2000000001L, Message.getTranslation("answer.admin", Lang.RU, "%admin%", adminDisplayName, "%player%", sessionToDisplayName, "%text%", message));
            telegramBot.sendMessage(getTelegramMainRoom(), Message.getTranslation("answer.admin", Lang.RU, "%admin%", adminDisplayName, "%player%", sessionToDisplayName, "%text%", message));
            discordBot.sendMessage(906605911949328454L, "`" + Message.getTranslation("answer.admin", Lang.EN, "%admin%", adminDisplayName, "%player%", sessionToDisplayName, "%text%", message) + "`");
        }, "answer.admin");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, packet) -> {
            // All four fields are used: server, player, language and question text. They fill the
            // {server}, {player}, {lang} and {text} placeholders.
            String[] data = packet.split("☭");
            String server = data[0];
            String player = data[1];
            String lang = data[2];
            String text = data[3];

            informModers(Message.getTranslation("new.ask.bot", Lang.RU, "{server}", server, "{player}", player, "{lang}", lang, "{text}", text));
            discordBot.sendMessage(906605911949328454L, "`" + Message.getTranslation("new.ask.bot", Lang.EN, "{server}", server, "{player}", player, "{lang}", lang, "{text}", text) + "`");
        }, "new.ask");
    }

    private void antiCheatSubscribe() {
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // The payload is "sessionId☭checkId☭server". A non-numeric first or second field
            // throws NumberFormatException. The notice goes to admin chats with the warning icon
            // and is never flagged important.
            String[] data = message.split("☭");
            int sessionId = Integer.parseInt(data[0]);
            int checkId = Integer.parseInt(data[1]);
            String server = data[2];

            warningAdmins("Игрок " + sessionId + " нарушает " + checkId + " на сервере " + server, false);
        }, "cheatmanager.violate");
    }

    private void botSubscribe() {
        // These two channels are subscribed on every enabled proxy, so each one keeps its own
        // caches and link requests current.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> update(message), "bot-update");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> handleLinkRequest(message), "bot-link");

        if (isMainBot) {
            // The two channels differ only in the important flag, which sendMessageAdmins uses to
            // drop messages while showImportant is false.
            Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> informAdmins(message, false), "bot-notify");
            Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> informAdmins(message, true), "bot-important");
        }
    }

    /**
     * Re-reads the config-driven state. It is called from onInit and, after onDisable, from
     * afterConfigReload. Unlike onInit it leaves Redis subscriptions untouched.
     */
    public void onEnable() {
        enabled = getConfig().getOrSet("enabled", false);
        mainBotName = getConfig().getOrSet("main-bungee-name", "bot");

        isMainBot = ServerUtils.CURRENT_SERVER_NAME.equals(mainBotName);

        // The config list replaces the in-memory one. addBlacklisted and removeBlacklisted save
        // immediately, so the file already holds their changes.
        blacklisted = getConfig().getOrSet("blacklisted", new ArrayList<>(Arrays.asList(1, 2, 3)));

        if (!isMainBot) {
            log.info("На этой банже будут доступны только вспомогательные функции модуля");
        }
    }

    @Subscribe
    public void on(AfterServerStartupEvent event) {
        // Proxies whose name starts with "staging" skip bot startup and command registration here,
        // and skip the reload and shutdown work below.
        if (ServerUtils.CURRENT_SERVER_NAME.startsWith("staging")) return;

        if (isMainBot) {
            initBotApiMain();
            // Starting one minute after startup and then every minute, the main proxy publishes
            // "clear_old_links". Every subscribed proxy handles it in handleLinkRequest by pruning
            // expired requests.
            AsyncScheduler.timer(() -> Redis.getJedis().publish("bot-link", "clear_old_links"), 1L, 1L, TimeUnit.MINUTES);
        } else {
            // Non-main proxies construct bot clients without calling start and load only the user
            // cache.
            initBotApiOthers();
        }

        BungeeUtils.registerCommand(new UnlinkBotCommand());
        BungeeUtils.registerCommand(new BotCodeCommand());
    }

    @Override
    public void afterConfigReload() {
        if (ServerUtils.CURRENT_SERVER_NAME.startsWith("staging")) return;

        // Reload order: onDisable saves the blacklist and announces the shutdown, onEnable
        // re-reads config, then the bots and commands are set up again as at startup.
        onDisable();
        onEnable();
        if (isMainBot) {
            initBotApiMain();
            AsyncScheduler.timer(() -> Redis.getJedis().publish("bot-link", "clear_old_links"), 1L, 1L, TimeUnit.MINUTES);
        } else {
            initBotApiOthers();
        }

        BungeeUtils.registerCommand(new UnlinkBotCommand());
        BungeeUtils.registerCommand(new BotCodeCommand());
    }

    @PreDestroy
    public void onDisable() {
        if (ServerUtils.CURRENT_SERVER_NAME.startsWith("staging")) return;

        if (isMainBot) {
            // Reloading first picks up the file as it is on disk, so the save that follows changes
            // only the blacklist key.
            getConfig().reload();
            getConfig().setAndSave("blacklisted", blacklisted);
        }

        BungeeUtils.disablePackage(this);

        // parseProxyName shortens the proxy name to its vm part when one is present.
        informAdmins("Бот выключился на " + parseProxyName(ServerUtils.CURRENT_SERVER_NAME));
    }

    private void initBotApiOthers() {
        if (enabled) {
            // Registering here is what activates onQuit and the chat handler on this proxy.
            BungeeUtils.registerListener(this);

            vkBot = new VkBot();
            discordBot = new DiscordBot();
            telegramBot = new TelegramBot();

            AsyncScheduler.run(() -> {
                // This runs asynchronously, and until it finishes botPlayers holds its earlier
                // contents, which is the empty list on first startup. Each row's properties text
                // is parsed, with no PlayerData attached and Russian as the language.
                botPlayers = SQL.getJooq().fetch("SELECT * FROM `bot_users` ORDER BY `id`").stream().map(record -> {
                    return new BotPlayer(record.get("id", int.class), new Properties(record.get("properties", String.class)), null, Lang.RU);
                }).collect(Collectors.toList());

                informAdmins("Поддержка функций бота теперь доступна на прокси " + parseProxyName(ServerUtils.CURRENT_SERVER_NAME) + ".");
            });
        } else {
            log.severe("Модуль выключен в конфигурации");
        }
    }

    private void initBotApiMain() {
        if (enabled) {
            BungeeUtils.registerListener(this);

            // The main proxy constructs and starts all three clients, in the order VK, Discord,
            // Telegram.
            vkBot = new VkBot();
            vkBot.start();

            discordBot = new DiscordBot();
            discordBot.start();

            telegramBot = new TelegramBot();
            telegramBot.start();

            AsyncScheduler.run(() -> {
                // Models are not loaded here, so the startup report counts the models list as it
                // stands, and that list stays empty until updateModels fills it.
                updatePlayers();
                updateChats();
                updateReprimands();

                informAdmins("Бот запустился, прокси: " + ServerUtils.CURRENT_SERVER_NAME +
                        "\n" + "\uD83D\uDC64 Пользователей: " + botPlayers.size() + "\n" + "\uD83D\uDC65 Чатов: " + chats.size() + "\n" + "‼ Выговоров: " + reprimands.size() + "\n" +
                        "\uD83D\uDC83 Моделей: " + models.size() + ".");
            });

            BungeeUtils.registerCommand(new BotCommand());

            // Berry rot runs one minute after start and every ten minutes after that. Each player
            // holding more than 0xE4 (228) berries has a 0xA in 0x64 (10 in 100) chance to lose
            // one and is told via VK. Example: 230 berries and a roll of 7, which is below 10,
            // leaves 229, and setProperty saves and broadcasts that value.
            AsyncScheduler.timer(() -> {
                // Iterates over a copy because setProperty removes and re-adds the same player in
                // botPlayers during the loop.
                for (BotPlayer botPlayer : new ArrayList<>(getBotPlayers())) {
                    int berries = botPlayer.getProperties().get("berries", 0);
                    if (berries > 0xE4) {
                        Random random = new Random(System.currentTimeMillis());
                        boolean rotted = random.nextInt(0x64) < 0xA;
                        if (rotted) {
                            berries -= 1;
                            setProperty(botPlayer, "berries", berries);
                            getVkBotApi().sendMessage(botPlayer.getVk(), Message.getTranslation("bot.command.berry.rotted", botPlayer.getLang(), "%berries%", String.valueOf(berries)));
                        }
                    }
                }
            }, 0x1, 0xA, TimeUnit.MINUTES);
        } else {
            log.severe("Модуль выключен в конфигурации");
        }
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent event) {
        // Drops any pending login code together with the session it belongs to.
        clearCode(Session.getSession(event.getPlayer()));
    }

    /**
     * Applies a "bot-update" message of the form "type☭id". Only the type is read, and the reload
     * runs on the async scheduler.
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
                // These cases have no break, so after reloading users execution continues into the
                // chat case, which reloads chats on the main proxy.
                case "updateUserProperty": {
                    updatePlayers();
                }
                case "newChat":
                case "updateChat": {
                    if (isMainBot)
                        updateChats();
                    break;
                }
                // Model changes trigger no reload.
                case "renameModel":
                case "removeModel": {
                    break;
                }
                case "addReprimand":
                case "takeReprimand": {
                    if (isMainBot)
                        updateReprimands();
                }
                // An unrecognised type reloads users, chats and reprimands.
                default: {
                    updatePlayers();
                    updateChats();
                    updateReprimands();
                    break;
                }
            }
        });
    }

    /**
     * A message is either "newlink☭user☭social☭socialId☭code☭expiry", with the prefix matched
     * case-insensitively, or anything else. Anything else prunes links whose expiry in epoch
     * milliseconds is earlier than now. Example: an expiry of now plus 300000 survives pruning
     * passes for five minutes.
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

            // Duplicates are not checked; getLink and getLinkUsingSocialId return the first
            // matching entry in arrival order.
            linkRequests.add(new BotLink(user, social, socialId, code, expiry));
        } else {
            linkRequests.removeIf(botLink -> botLink.getExpire() < System.currentTimeMillis());
        }
    }

    private void updatePlayers() {
        botPlayers = new ArrayList<>();
        // Rows come from bot_users in id order. Each one is built with no PlayerData and Russian
        // as its language.
        botPlayers = SQL.getJooq().fetch("SELECT * FROM `bot_users` ORDER BY `id`").stream().map(record -> {
            return new BotPlayer(record.get("id", int.class), new Properties(record.get("properties", String.class)), null, Lang.RU);
        }).collect(Collectors.toList());
    }

    private void updateChats() {
        chats = new ArrayList<>();
        // Each bot_chats row becomes a Chat with its properties text parsed.
        chats = SQL.getJooq().fetch("SELECT * FROM `bot_chats` ORDER BY `id`").stream().map(record -> {
            return new Chat(record.get("id", int.class), new Properties(record.get("properties", String.class)));
        }).collect(Collectors.toList());
    }

    @Deprecated
    public void updateModels() {
        models = new ArrayList<>();
        // Reads id, creator, name and time from the models table in id order.
        models = SQL.getJooq().fetch("SELECT * FROM `models` ORDER BY `id`").stream().map(record -> {
            return new Model(record.get("id", int.class), record.get("creator", int.class), record.get("name", String.class), record.get("time", Timestamp.class));
        }).collect(Collectors.toList());
    }

    private void updateReprimands() {
        reprimands = new ArrayList<>();
        // The active column is an int; addReprimand stores 1 and takeReprimand sets 0.
        reprimands = SQL.getJooq().fetch("SELECT * FROM `bot_reprimands` ORDER BY `id`").stream()
                .map(record -> new Reprimand(record.get("id", int.class),
                        record.get("playerId", int.class),
                        record.get("reason", String.class),
                        record.get("date", Timestamp.class),
                        record.get("active", int.class)))
                .collect(Collectors.toList());
    }

    /**
     * Publishes on "bot-update" from the async scheduler. Every subscribed proxy, this one
     * included, receives the message and runs update.
     */
    public void updateAll(String type) {
        AsyncScheduler.run(() -> Redis.getJedis().publish("bot-update", type));
    }

    public VkBot getVkBotApi() {
        return vkBot;
    }

    public DiscordBot getDiscordBotApi() {
        return discordBot;
    }

    public TelegramBot getTelegramBotApi() {
        return telegramBot;
    }

    /**
     * Extracts "vm" followed by digits from a proxy name, or returns the name unchanged. Because
     * the leading .* is greedy, the last such run wins: "eu-vm2-vm15" gives "vm15", and
     * "bungee-vm3" gives "vm3".
     */
    private String parseProxyName(String name) {
        Pattern vmPattern = Pattern.compile(".*(vm[0-9]+).*");
        Pattern hostPattern = Pattern.compile(".*(vm[0-9]+).*");
        Matcher vmMatcher = vmPattern.matcher(name);
        Matcher hostMatcher = hostPattern.matcher(name);
        if (vmMatcher.matches()) return vmMatcher.group(1);
        if (hostMatcher.matches()) return hostMatcher.group(1);
        return name;
    }

    /**
     * Joins args from index start onward with single spaces. Example: start 1 with {"ban", "a",
     * "b", "c"} gives "a b c"; a start at or beyond the length gives "".
     */
    public String getArguments(int start, String[] args) {
        StringBuilder s = new StringBuilder();
        for (int i = start; i < args.length; i++)
            s.append((i == start) ? args[i] : " " + args[i]);
        return s.toString();
    }

    /**
     * Parses a duration written as digit runs, each followed by a unit character. Each run is
     * multiplied by the value TimeUtils maps its unit to, and the products are summed, e.g.
     * "5x10y" gives 5·value(x) + 10·value(y) when both are known units. The result is 0 for an
     * empty string, an unknown unit, a unit with no digits before it, or trailing digits. A digit
     * run beyond int range makes parseInt throw.
     */
    public long getTime(String data) {
        long time = 0;
        char[] chars = data.toCharArray();
        StringBuilder value = new StringBuilder();
        for (char c : chars)
            if (TimeUtils.getNumbers().contains(c)) {
                value.append(c);
            } else {
                Long type = TimeUtils.getTimeValue().get(c);
                if (type == null) return 0;
                if (value.length() == 0) return 0;
                time += type * Integer.parseInt(value.toString());
                value = new StringBuilder();
            }
        if (value.length() != 0) return 0;
        return time;
    }

    /**
     * Accepts only the whole-string form "[id<digits>|<text>]" and returns the digits, so
     * "[id42|Name]" gives 42. Anything else gives 0, and digits beyond int range make parseInt
     * throw.
     */
    public int getIdByTag(String tag) {
        Pattern p = Pattern.compile("\\[(id)(\\d+)\\|.+]");
        Matcher m = p.matcher(tag);
        if (m.matches()) {
            String id = m.group(2);
            return Integer.parseInt(id);
        }
        return 0;
    }

    /**
     * Looks the player up by name on the async scheduler and passes the result to the consumer on
     * that thread. A player online with "vanish" metadata is reported as null, the same as an
     * unknown name.
     */
    public void getPlayerData(String name, Consumer<PlayerData> consumer) {
        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(name);
            if (playerData != null) {
                Session sessionIgnore = Session.getSession(playerData.getId());
                if (sessionIgnore != null) {
                    if (sessionIgnore.hasMetadata("vanish")) playerData = null;
                }
            }
            if (playerData != null) {
                consumer.accept(playerData);
            } else {
                consumer.accept(null);
            }
        });
    }

    /**
     * A null player gets false at once on the caller's thread. Otherwise the permission check and
     * the callback run on the async scheduler.
     */
    public void getPermBySession(PlayerData player, String perm, Consumer<Boolean> consumer) {
        if (player == null) {
            consumer.accept(false);
        } else {
            AsyncScheduler.run(() -> {
                if (permissionService.hasPermission(player.getId(), perm)) {
                    consumer.accept(true);
                } else {
                    consumer.accept(false);
                }
            });
        }
    }

    public List<Chat> getChats() {
        return chats;
    }

    /**
     * Returns null when no cached chat has this id.
     */
    public Chat getChatById(int id) {
        return chats.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * The caller changes the Chat's properties first. This method then stores them, notifies
     * admins and asks every proxy to reload chats.
     */
    public void updateChat(Chat chat) {
        AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `bot_chats` SET `properties`=? WHERE `id`=?", chat.getProperties().toString(), chat.getId()));
        informAdmins("update chat " + chat.toString());
        updateAll("updateChat☭" + chat.getId());
    }

    public void newChat(int id) {
        Chat chat = new Chat(id, new Properties());
        // The chat is added to the local list at once, so lookups on this proxy see it before the
        // broadcast reload.
        chats.add(chat);
        AsyncScheduler.run(() -> SQL.getJooq().execute("INSERT INTO `bot_chats` (`id`, `properties`) VALUES (?,?)", chat.getId(), chat.getProperties().toString()));
        informAdmins("new chat " + chat.toString());
        updateAll("newChat☭" + chat.getId());
    }

    public List<BotPlayer> getBotPlayers() {
        return botPlayers;
    }

    /**
     * Resolves the network id through the main bot account only. If there is none, the consumer
     * gets null at once on the caller's thread; otherwise the player lookup runs asynchronously.
     */
    public void getPlayerDataByNetwork(Bot bot, long id, Consumer<PlayerData> consumer) {
        BotPlayer botPlayer = getMainBotPlayerByNetwork(bot, id);
        if (botPlayer != null) {
            AsyncScheduler.run(() -> {
                PlayerData playerData = playerService.getPlayer(botPlayer.getId());
                consumer.accept(playerData);
            });
        } else {
            consumer.accept(null);
        }
    }

    /**
     * Matches the id field for the bot's own network and returns null, not an empty list, for any
     * other Bot type. An id of 0 matches every account not linked on that network.
     */
    public List<BotPlayer> getAllBotPlayersByNetwork(Bot bot, long id) {
        if (bot instanceof VkBot) {
            return botPlayers.stream().filter(it -> it.getVk() == id).collect(Collectors.toList());
        } else if (bot instanceof DiscordBot) {
            return botPlayers.stream().filter(it -> it.getDs() == id).collect(Collectors.toList());
        } else if (bot instanceof TelegramBot) {
            return botPlayers.stream().filter(it -> it.getTg() == id).collect(Collectors.toList());
        }
        return null;
    }

    @Nullable
    public BotPlayer getMainBotPlayerByNetwork(Bot bot, long id) {
        if (bot instanceof VkBot) {
            return botPlayers.stream().filter(it -> it.getVk() == id && it.isMain()).findAny().orElse(null);
        } else if (bot instanceof DiscordBot) {
            return botPlayers.stream().filter(it -> it.getDs() == id && it.isMain()).findAny().orElse(null);
        } else if (bot instanceof TelegramBot) {
            return botPlayers.stream().filter(it -> it.getTg() == id && it.isMain()).findAny().orElse(null);
        }
        return null;
    }

    @Nullable
    public BotPlayer getBotPlayerByNetwork(Bot bot, long id) {
        if (bot instanceof VkBot) {
            return botPlayers.stream().filter(it -> it.getVk() == id).findAny().orElse(null);
        } else if (bot instanceof DiscordBot) {
            return botPlayers.stream().filter(it -> it.getDs() == id).findAny().orElse(null);
        } else if (bot instanceof TelegramBot) {
            return botPlayers.stream().filter(it -> it.getTg() == id).findAny().orElse(null);
        }
        return null;
    }

    /**
     * Collects every cached account that shares at least one non-zero VK, Discord or Telegram id
     * with the first cached account having this player id, including that account itself when it
     * has any id set. Example: a reference with vk=5, ds=0, tg=0 includes a row with vk=5, but not
     * a row with vk=7, ds=9. Unknown ids give an empty list.
     */
    public List<BotPlayer> getAllBotPlayersById(int id) {
        BotPlayer botPlayer = getBotPlayerById(id);
        List<BotPlayer> accounts = new ArrayList<>();
        if (botPlayer == null) return accounts;
        for (BotPlayer target : botPlayers) {
            // A network counts as a match only when both ids are equal and non-zero. The row is
            // skipped when all three networks fail that test.
            if (((target.getVk() == 0 && botPlayer.getVk() == 0) || target.getVk() != botPlayer.getVk()) &&
                    ((target.getDs() == 0 && botPlayer.getDs() == 0) || target.getDs() != botPlayer.getDs()) &&
                    ((target.getTg() == 0 && botPlayer.getTg() == 0) || target.getTg() != botPlayer.getTg())) {
                continue;
            }
            accounts.add(target);
        }
        return accounts;
    }

    @Nullable
    public BotPlayer getMainBotPlayerById(int id) {
        return botPlayers.stream().filter(it -> it.getId() == id && it.isMain()).findAny().orElse(null);
    }

    @Nullable
    public BotPlayer getBotPlayerById(int id) {
        return botPlayers.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * The whole update runs on the async scheduler, and an id not in the cache does nothing.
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
            informAdmins("Админка бота установлена на " + value + " игроку " + playerData.getName());
            updateAll("updateUserAdmin☭" + botPlayer.getId());
        });
    }

    /**
     * Main status is decided by VK id alone. Any current main account with the same VK id is set
     * to 0 and stored before this one is set to 1, so this path leaves one main account per VK id.
     */
    public void setMainBot(BotPlayer botPlayer) {
        AsyncScheduler.run(() -> {
            BotPlayer currentMain = getMainBotPlayerByNetwork(getVkBotApi(), botPlayer.getVk());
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
     * The three overloads differ only in value type. The cache changes at once, while the SQL
     * write and the "updateUserProperty" broadcast run together on the async scheduler, so proxies
     * reload only after the new properties are stored.
     */
    public void setProperty(BotPlayer botPlayer, String setting, String value) {
        // Removing before the change and adding after moves the account to the end of the list.
        botPlayers.remove(botPlayer);
        botPlayer.getProperties().put(setting, value);
        botPlayers.add(botPlayer);
        System.out.println("Обновление пользователя, " + setting + "=" + value + " для " + botPlayer.toString());
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUserProperty☭" + botPlayer.getId());
        });
    }

    public void setProperty(BotPlayer botPlayer, String setting, boolean value) {
        botPlayers.remove(botPlayer);
        botPlayer.getProperties().put(setting, value);
        botPlayers.add(botPlayer);
        System.out.println("Обновление пользователя, " + setting + "=" + value + " для " + botPlayer.toString());
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUserProperty☭" + botPlayer.getId());
        });
    }

    public void setProperty(BotPlayer botPlayer, String setting, Number value) {
        botPlayers.remove(botPlayer);
        botPlayer.getProperties().put(setting, value);
        botPlayers.add(botPlayer);
        System.out.println("Обновление пользователя, " + setting + "=" + value + " для " + botPlayer.toString());
        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            updateAll("updateUserProperty☭" + botPlayer.getId());
        });
    }

    /**
     * Creates an account for the player flagged main and not admin, then fills any zero network id
     * from accounts that share an id with it. It goes into the cache first because
     * getAllBotPlayersById finds its reference account by player id in that cache.
     */
    public void linkNew(PlayerData playerData, long vk, long ds, long tg) {
        BotPlayer botPlayer = new BotPlayer(playerData.getId(), new Properties(), playerData, Lang.RU);
        // The last two setData arguments are the admin and main flags, as linkExists shows by
        // passing isAdmin and isMain in those places.
        botPlayer.setData(vk, ds, tg, 0, 1);
        botPlayers.add(botPlayer);

        for (BotPlayer ally : getAllBotPlayersById(botPlayer.getId())) {
            if (vk == 0 && ally.getVk() != 0) vk = ally.getVk();
            if (ds == 0 && ally.getDs() != 0) ds = ally.getDs();
            if (tg == 0 && ally.getTg() != 0) tg = ally.getTg();
        }

        botPlayers.remove(botPlayer);
        botPlayer.setData(vk, ds, tg, 0, 1);
        botPlayers.add(botPlayer);

        // The id column of the new row holds the player id.
        AsyncScheduler.run(() -> SQL.getJooq().fetch("INSERT INTO `bot_users` (`id`, `properties`) VALUES (?, ?);", playerData.getId(), botPlayer.getProperties().toString()));
        updateAll("newUser☭" + playerData.getId());
    }

    /**
     * Applies the same network-id merge as linkNew to an existing account, keeping its admin and
     * main flags, then stores it and broadcasts "updateUser".
     */
    public void linkExists(BotPlayer botPlayer, long vk, long ds, long tg) {
        for (BotPlayer ally : getAllBotPlayersById(botPlayer.getId())) {
            if (vk == 0 && ally.getVk() != 0) vk = ally.getVk();
            if (ds == 0 && ally.getDs() != 0) ds = ally.getDs();
            if (tg == 0 && ally.getTg() != 0) tg = ally.getTg();
        }

        botPlayers.remove(botPlayer);
        botPlayer.setData(vk, ds, tg, (botPlayer.isAdmin() ? 1 : 0), (botPlayer.isMain() ? 1 : 0));
        botPlayers.add(botPlayer);
        AsyncScheduler.run(() -> SQL.getJooq().fetch("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId()));
        informAdmins("update user " + botPlayer.toString());
        updateAll("updateUser☭" + botPlayer.getId());
    }

    /**
     * True when any cached account has a VK id equal to the given value.
     */
    public boolean hasLinkedAccounts(int id) {
        return botPlayers.stream().anyMatch(it -> it.getVk() == id);
    }

    /**
     * A null account counts as not admin.
     */
    public boolean isAdmin(@Nullable BotPlayer botPlayer) {
        return botPlayer != null && botPlayer.isAdmin();
    }

    public List<Model> getModels() {
        return models;
    }

    public Model getModelById(int id) {
        return models.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * Exact, case-sensitive name match; returns null when none matches.
     */
    public Model getModelByName(String name) {
        return models.stream().filter(it -> it.getName().equals(name)).findAny().orElse(null);
    }

    public List<Model> getModelByCreator(int id) {
        return models.stream().filter(it -> it.getCreator() == id).collect(Collectors.toList());
    }

    /**
     * The SQL row is matched by the old name captured before the cache entry is renamed, because
     * the async update can run after setName.
     */
    public Model renameModel(Model model, String newName) {
        String oldName = model.getName();
        AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `models` SET `name`=? WHERE  `name`=?;", newName, oldName));

        models.remove(model);
        model.setName(newName);
        models.add(model);

        updateAll("renameModel☭" + model.getId());
        return model;
    }

    public void removeModel(Model model) {
        // The row is deleted by name, not by id.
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
     * Duplicates are allowed. The list is saved to config at once and admins are told.
     */
    public void addBlacklisted(Integer id) {
        blacklisted.add(id);
        getConfig().setAndSave("blacklisted", blacklisted);
        informAdmins("@id" + id + " внесен в ЧС бота");
    }

    public void removeBlacklisted(Integer id) {
        // Because id is an Integer, this calls List.remove(Object), which removes the first equal
        // value rather than the element at that index.
        blacklisted.remove(id);
        getConfig().setAndSave("blacklisted", blacklisted);
        informAdmins("@id" + id + " удален из ЧС бота");
    }

    public List<Reprimand> getReprimandsByPlayerId(int playerId) {
        return reprimands.stream().filter(it -> it.getPlayerId() == playerId).collect(Collectors.toList());
    }

    public Reprimand getReprimandById(int id) {
        return reprimands.stream().filter(it -> it.getId() == id).findAny().orElse(null);
    }

    /**
     * The new id is the cached count plus one, so with 4 reprimands cached the next gets id 5. It
     * is stored as active (1) with the current time.
     */
    public void addReprimand(Integer playerId, String reason) {
        Reprimand reprimand = new Reprimand(reprimands.size() + 1, playerId, reason, new Timestamp(System.currentTimeMillis()), 1);
        reprimands.add(reprimand);

        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("INSERT INTO `bot_reprimands` (`id`, `playerId`, `reason`, `date`, `active`) VALUES (?, ?, ?, ?, ?);", reprimand.getId(), reprimand.getPlayerId(), reprimand.getReason(), reprimand.getDate(), reprimand.getActive());
        });

        // The count is taken after the local add, so the new reprimand is included; the notice
        // reads, for example, "2/3".
        List<Reprimand> activeReprimands = getReprimandsByPlayerId(playerId).stream().filter(it -> it.getActive() == 1).collect(Collectors.toList());

        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(playerId.intValue());
            informAdmins(playerData.getName() + " получил выговор " + activeReprimands.size() + "/3 за " + reprimand.getReason());
        });

        updateAll("addReprimand☭" + reprimand.getId());
    }

    /**
     * reprimandId must be present in the cache because the lookup result is used directly. The
     * active flag is cleared locally, then in SQL by id.
     */
    public void takeReprimand(Integer playerId, Integer reprimandId) {
        Reprimand reprimand = getReprimandById(reprimandId);
        reprimands.remove(reprimand);
        reprimand.setActive(0);
        reprimands.add(reprimand);

        AsyncScheduler.run(() -> SQL.getJooq().fetch("UPDATE `bot_reprimands` SET `active`=0 WHERE `id`=?;", reprimandId));

        // The count is taken after the local change, so the taken reprimand no longer counts.
        List<Reprimand> activeReprimands = getReprimandsByPlayerId(playerId).stream().filter(it -> it.getActive() == 1).collect(Collectors.toList());
        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(playerId.intValue());
            informAdmins(playerData.getName() + " теряет выговор #" + reprimandId + " выданный за " + reprimand.getReason() + ", теперь у него " + activeReprimands.size() + "/3.");
        });

        updateAll("takeReprimand☭" + reprimand.getId());
    }

    public String getBerriesTop(BotPlayer botPlayer) {
        Map<BotPlayer, Integer> preTop = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder(Message.getTranslation("bot.command.berry.top_header", botPlayer.getLang()));

        for (BotPlayer session : getBotPlayers()) {
            // An account whose property read throws is logged and left out of the ranking.
            try {
                preTop.put(session, session.getProperties().get("berries", 0));
            } catch (Exception exception) {
                System.out.println("Ошибка на сессии " + session.toString());
                exception.printStackTrace();
            }
        }

        LinkedHashMap<BotPlayer, Integer> top = new LinkedHashMap<>();
        preTop.entrySet()
                .stream()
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
                if (i > 10)
                    continue;
            }
            if (i < 11)
                stringBuilder.append(i).append(". @id").append(topData.botPlayer.getVk()).append(" (").append(names.get(topData.botPlayer.getId())).append(") - ").append(topData.count).append("\n");
        }
        stringBuilder.append(Message.getTranslation("bot.command.berry.top_position", botPlayer.getLang(), "%pos%", String.valueOf(position), "%count%", String.valueOf(botPlayer.getProperties().get("berries", 0))));
        return stringBuilder.toString();
    }

    public void informAdmins(String info) {
        informAdmins(info, false);
    }

    /**
     * Icons: ✅ marks success, ⚠ marks information and ❌ marks warnings, for both admin and
     * moderator notices.
     */
    public void informSuccessAdmins(String info, boolean important) {
        sendMessageAdmins(info, important, "✅");
    }

    public void informAdmins(String info, boolean important) {
        sendMessageAdmins(info, important, "⚠");
    }

    public void warningAdmins(String info, boolean important) {
        sendMessageAdmins(info, important, "❌");
    }

    public void informSuccessModers(String info) {
        sendMessageModers(info, "✅");
    }

    public void informModers(String info) {
        sendMessageModers(info, "⚠");
    }

    public void warningModers(String info) {
        sendMessageModers(info, "❌");
    }

    /**
     * Important messages are dropped while showImportant is false, and non-main proxies prefix the
     * shortened proxy name in brackets. VK gets the text in every cached chat whose "notify"
     * property is true, Telegram in the fixed room and Discord in a fixed channel. A null client
     * is skipped.
     */
    public void sendMessageAdmins(String info, boolean important, String icon) {
        if (important && !showImportant) return;

        String bungee = "";
        if (!isMainBot) {
            bungee = "[" + parseProxyName(ServerUtils.CURRENT_SERVER_NAME) + "] ";
        }
        if (vkBot != null) {
            for (Chat chat : getChats()) {
                if (chat.getProperties().get("notify", false)) {
                    vkBot.sendMessage(chat.getFullId(), icon + " " + bungee + info);
                }
            }
        }
        if (telegramBot != null) {
            telegramBot.sendMessage(getTelegramMainRoom(), icon + " " + bungee + info);
        }
        if (discordBot != null) {
            discordBot.sendMessage(906605911949328454L, icon + " " + bungee + info);
        }
    }

    /**
     * Sends to every cached chat whose "moder" property is true, on VK only and with no icon.
     */
    public void sendMessageModers(String info) {
        if (vkBot != null) {
            for (Chat chat : getChats()) {
                if (chat.getProperties().get("moder", false)) {
                    vkBot.sendMessage(chat.getFullId(), info);
                }
            }
        }
    }

    /**
     * Same VK-only fan-out as the one-argument form, with the icon and a space in front.
     */
    public void sendMessageModers(String info, String icon) {
        if (vkBot != null) {
            for (Chat chat : getChats()) {
                if (chat.getProperties().get("moder", false)) {
                    vkBot.sendMessage(chat.getFullId(), icon + " " + info);
                }
            }
        }
    }

    /**
     * Hands the entry to PlayerLoggerService under the player id.
     */
    public void logAction(int playerId, String info) {
        serverLoggerService.log(playerId, info);
    }

    /**
     * The name lookup is asynchronous. Its callback posts a Telegram notice and, when the player
     * has a main bot account, sends a VK thank-you.
     */
    public void onDonate(String donater, String donate) {
        getPlayerData(donater, playerData -> {
            String name = displayNameService.getDisplayName(playerData.getId());

            telegramBot.sendMessage(getTelegramMainRoom(), "🔥 Игрок " + name + " купил " + donate + ".");

            BotPlayer botPlayer = getMainBotPlayerById(playerData.getId());
            if (botPlayer != null) {
                vkBot.sendMessage(botPlayer.getVk(), "💚 Спасибо за покупку!\n\nВы только что приобрели " + donate);
            }
        });
    }

    /**
     * Runs at priority -64. While the session has "vkbot_check" metadata, every chat line is
     * cancelled and passed as a login code to the VKBotStage stored under "auth". Text that is not
     * an integer, or any throwable from check, shows the wrong-code message.
     */
    @EventHandler(priority = -64)
    public void chat(ChatEvent event) {
        Session sender = Session.getSession(((ProxiedPlayer) event.getSender()));
        String message = event.getMessage();
        if (sender.hasMetadata("vkbot_check")) {
            event.setCancelled(true);
            Stage stage = sender.getMetadata("auth");
            VKBotStage vkBot = (VKBotStage) stage;
            try {
                vkBot.check(Integer.parseInt(message));
            } catch (Throwable throwable) {
                sender.sendTranslation("botauth_неверный_код");
            }
        }
    }

    /**
     * Sends a code from 0 to 9998 (SecureRandom.nextInt(9999)) and the connecting IP to the
     * player's main VK account, then stores the code for the session, replacing any earlier one.
     * Without a main bot account it only logs, so getCode stays null.
     */
    public void sendCode(Session session) {
        Random random = new SecureRandom();

        int code = random.nextInt(9999);
        String ip = session.getPendingConnection().getAddress().getHostString();

        BotPlayer botPlayer = getMainBotPlayerById(session.getId());
        if (botPlayer == null) {
            log.severe("BotPlayer null для игрока " + session.getName());
            return;
        }

        vkBot.sendMessage(botPlayer.getVk(),
                "Попытка входа в аккаунт " + session.getDisplayName() +
                        "\nДля подтверждения введите в чат эти цифры: " + code +
                        "\n IP входа: " + ip + "."
        );
        codes.put(session, code);
        log.info("Отправляем игроку " + session.getName() + ":" + botPlayer.getVk() + " код - " + code);
    }

    public Integer getCode(Session session) {
        return codes.get(session);
    }

    public void clearCode(Session session) {
        codes.remove(session);
    }

    /**
     * Requires both the player id and the exact code string, and returns the first match in
     * arrival order.
     */
    public BotLink getLink(int user, String code) {
        return linkRequests.stream().filter(botLink -> botLink.getUser() == user && botLink.getCode().equals(code)).findFirst().orElse(null);
    }

    /**
     * Returns the first pending request with that social id, whatever its network.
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

    /**
     * Returns the live map itself, so changes through it affect the codes that getCode returns.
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

    /**
     * These return the same client references as getVkBotApi, getDiscordBotApi and
     * getTelegramBotApi.
     */
    public VkBot getVkBot() {
        return vkBot;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    public TelegramBot getTelegramBot() {
        return telegramBot;
    }

    public AbstractApplicationContext getContext() {
        return context;
    }

    public String getMainBotName() {
        return mainBotName;
    }

    public long getTelegramMainRoom() {
        return telegramMainRoom;
    }

    public static BotService getInstance() {
        return instance;
    }

    public Boolean getShowImportant() {
        return showImportant;
    }

    /**
     * The flag lives only in memory and starts as false; reloads do not reset it.
     */
    public void setShowImportant(Boolean showImportant) {
        this.showImportant = showImportant;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMainBot() {
        return isMainBot;
    }

    @Data
    private static class TopData {
        private final BotPlayer botPlayer;
        private final int count;
    }
}
