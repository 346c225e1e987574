/*
 * Drives the proxy's VK, Telegram and Discord bots through local HTTP servers that take the place
 * of the three platform APIs. start starts those servers, reads the bots' callback port from the
 * proxy log, and waits until the Telegram bot has deleted its webhook and a Discord bot is ready.
 * Incoming messages reach the bots through vkSays (an HTTP POST to the callback port),
 * tg.pushMessage and ds.pushMessage. The bots' replies are read as API calls that match a regex
 * after a mark, through vkAnswer, tgAnswer, dsAnswer and answered. Players and links are written
 * straight into the database, and the proxy is told about them over Redis. Stored effects are
 * polled with awaitCount and awaitLinked, which open a fresh database context on each check.
 */
package net.drasavel.bungee.service.utils.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.ProxyHarness;

import org.jooq.CloseableDSLContext;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import standin.discord.DiscordApiServer;
import standin.telegram.TelegramApiServer;
import standin.vk.VkApiServer;

/**
 * The VK, Telegram and Discord bots as the platforms drive them: VK posts Callback API events to the bot's callback
 * server, Telegram hands updates to the bot's getUpdates, Discord sends MESSAGE_CREATE over the gateway; what the bots
 * answer is read from the API stand-ins (bot.yml of the test proxy points the bots at them), what they store from the
 * database.
 * Runs first (junit-platform.properties orders classes by @Order): the Telegram and Discord bots log in at the proxy's start.
 */
@Order(1)
class BotsIT {
    /**
     * The password that register sets and that the second-factor test logs in with.
     */
    private static final String PASS = "Secret77";
    /**
     * VK conversation peers are 2000000000 plus the chat number. Telegram group chat ids are
     * negative.
     */
    private static final long STAFF_CHAT = 2000000002L;
    private static final long VK_ADMINS = 2000000003L;
    private static final long TG_PLAYERS = -1001L;
    private static final long TG_ADMINS = -1003L;
    /**
     * Gives each message posted by vkSays its own id.
     */
    private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The link confirmation may come in either language.
     */
    private static final String LINKED = "(Бот привязан к аккаунту|The bot is linked to the account)";

    private static VkApiServer vk;
    private static TelegramApiServer tg;
    private static DiscordApiServer ds;
    private static ProxyHarness proxy;
    private static int callbackPort;

    @BeforeAll
    static void start() throws IOException {
        vk = VkApiServer.start(28131);
        tg = TelegramApiServer.start(28132);
        ds = DiscordApiServer.start(28134);
        proxy = ProxyHarness.shared();
        // Mark 0 searches the whole log, so the line is found even if it was written before this
        // class ran. The port is the last word of the line.
        String listening = proxy.await(0, "Callback API слушает порт \\d+", 60_000);
        callbackPort = Integer.parseInt(listening.substring(listening.lastIndexOf(' ') + 1));
        // The Telegram bot deletes its webhook before it polls getUpdates, so this call shows the
        // bot is polling.
        tg.await(0, call -> call.method().equalsIgnoreCase("deleteWebhook"), 30_000);
        // Polls every 200 ms for up to 30 s. The assertion after the loop reports a timeout.
        for (long deadline = System.currentTimeMillis() + 30_000; ds.readyBots() == 0 && System.currentTimeMillis() < deadline; ) {
            sleep(200);
        }
        assertTrue(ds.readyBots() > 0, "the Discord bot logged in");
    }

    @Test
    void linkCodesFromTheBotsLinkTheAccountRewardItAndUnlinkbotUndoesIt() {
        register("BotLinker", "10.60.0.1");
        int id = playerId("BotLinker");

        int mark = vk.mark();
        // In a VK private message the sender and the peer are the same id.
        vkSays(61001, 61001, "привязать BotLinker");
        // The link code is the last word of the bot's answer.
        String code = code(vkAnswer(mark, 61001, "(Привязка аккаунта|Linking) BotLinker"));
        // A code that matches no request is refused, and the real code stays usable.
        says("BotLinker", "/botcode wrong1", "(с таким кодом нет|no link request with this code)");
        says("BotLinker", "/botcode " + code, LINKED);
        vkAnswer(mark, 61001, "(Аккаунт привязан|The account is linked)");
        awaitLinked(id, "vk", 61001);
        // Linking one network puts the player in the 'pro' group.
        awaitCount(1, "SELECT COUNT(*) FROM player_permission_groups pg JOIN permission_groups g ON g.id = pg.group_id "
                + "WHERE g.name = 'pro' AND pg.player_id = " + id);
        // A code that has already been used is refused.
        says("BotLinker", "/botcode " + code, "(уже привязана к аккаунту|already linked to the account)");

        mark = tg.mark();
        tg.pushMessage(81001, "linker", 81001, "private", "/link BotLinker");
        String tgCode = code(tgAnswer(mark, 81001, "(Привязка аккаунта|Linking) BotLinker"));
        says("BotLinker", "/botcode " + tgCode, LINKED);
        tgAnswer(mark, 81001, "(Аккаунт привязан|The account is linked)");
        awaitLinked(id, "tg", 81001);
        // two linked networks: coins on the hub
        awaitCount(1, "SELECT COUNT(*) FROM commands_que WHERE player_id = " + id + " AND command = 'coins add gold BotLinker 500'");

        mark = ds.mark();
        ds.pushMessage(91001, "linker", "link BotLinker");
        String dsCode = code(dsAnswer(mark, 91001, "(Привязка аккаунта|Linking) BotLinker"));
        says("BotLinker", "/botcode " + dsCode, LINKED);
        dsAnswer(mark, 91001, "(Аккаунт привязан|The account is linked)");
        awaitLinked(id, "ds", 91001);
        // all three: the guru group
        awaitCount(1, "SELECT COUNT(*) FROM player_permission_groups pg JOIN permission_groups g ON g.id = pg.group_id "
                + "WHERE g.name = 'guru' AND pg.player_id = " + id);

        // /bot donate (the shop) tells the players' chats
        int vkMark = vk.mark();
        // The VK mark was taken just before this one, so the later "update player" notice in the
        // VK admin chat falls after it.
        mark = tg.mark();
        // The console purchase notice is checked in the Telegram players' chat.
        proxy.send("bot donate BotLinker VIP на месяц");
        tgAnswer(mark, TG_PLAYERS, "BotLinker купил VIP на месяц");

        says("BotLinker", "/unlinkbot vk", "(Соцсеть отвязана|network is unlinked)");
        // Unlinking sets the network's id to 0, which is what awaitLinked compares against.
        awaitLinked(id, "vk", 0);
        vkAnswer(vkMark, VK_ADMINS, "update player");
        says("BotLinker", "/unlinkbot vk", "(не привязана|is not linked)");
        // A network name the bot does not know is refused.
        says("BotLinker", "/unlinkbot icq", "(Такой соцсети нет|No such network)");
    }

    @Test
    void aLoginFromANewNetworkIsConfirmedWithTheCodeSentToTheLinkedVk() {
        register("BotGuard", "10.61.0.1");
        // Linked to VK only, with no admin rights and no permissions.
        linked("BotGuard", 61002, 0, 0, false);
        int mark = vk.mark();
        vkSays(61002, 61002, "аккаунт настройки vk2fa true");
        vkAnswer(mark, 61002, "(Настройка сохранена|setting is saved)");
        // The setting is stored in the JSON properties column as "vk2fa":true.
        awaitCount(1, "SELECT COUNT(*) FROM bot_users WHERE properties LIKE '%\"vk2fa\":true%' AND id = " + playerId("BotGuard"));
        quit("BotGuard");

        mark = vk.mark();
        // An address different from the one used at registration. The join waits only for the
        // /login prompt.
        join("BotGuard", "10.61.9.9", "/login");
        says("BotGuard", "/login " + PASS, "(Вы вошли в аккаунт|You are logged in)");
        String sent = vkAnswer(mark, 61002, "Попытка входа в аккаунт .*BotGuard");
        // The code is the digits after "цифры: " in the VK message, which also carries the login
        // IP.
        Matcher matcher = Pattern.compile("цифры: (\\d+)").matcher(sent);
        assertTrue(matcher.find(), sent);
        assertTrue(sent.contains("IP входа: 10.61.9.9"), sent);
        int code = Integer.parseInt(matcher.group(1));
        // (code + 1) % 10000 is always a different number: 4821 gives 4822, and 9999 gives 0.
        says("BotGuard", String.valueOf((code + 1) % 10000), "(Неверный код от бота|Wrong bot code)");
        says("BotGuard", String.valueOf(code), "(Код от бота верный|bot code is right)");
    }

    @Test
    void everyCommandOfTheBotsAnswersWithItsAliases() {
        offline("BotBoss", "10.62.0.1");
        offline("BotUser", "10.62.0.2");
        // BotBoss is an admin with the "*" permission. BotUser is linked to all three networks but
        // is not an admin.
        linked("BotBoss", 61003, 81003, 0, true, "*");
        linked("BotUser", 61004, 81004, 91004, false);

        // staff commands in the staff chat
        String[][] staff = {
                {"ans 999 ответ", "Вопрос с этим ID не найден"},
                {"asks", "В системе нет вопросов"},
                {"blacklist add 61099", "Добавили @id61099 в ЧС бота"},
                {"bot version", "Bot by"},
                {"fullogs", "(статистика <bw|stats <bw)"},
                {"mo now", "/mo"},
                {"nick BotUser", "👤 .*BotUser"},
                {"playerinfo", "/playerinfo <Ник"},
                {"reprimand add BotUser опоздал на смену", "получает выговор по причине опоздал на смену, теперь у него 1/3"},
                {"staff", "Bot by"},
                {"test", "Тестовые данные"},
                {"who", "/who <Ник"},
                {"message find link.new_link", "Результат поиска|link.new_link_request"},
                {"spam", "/spam <текст"},
                {"top", "Топ по онлайну за сутки"},
                {"bests", "Топ лучших"},
                {"atop", "Топ по онлайну за неделю"},
                {"astats BotUser", "Инфа о Персонале|В разработке"},
                {"mhistory", "/mhistory <Ник"},
                {"history", "/history <Ник"},
                {"ip BotUser", "Аккаунты с айпи 10.62.0.2 \\(1\\)"},
                {"kick", "/kick <Ник> <Причина>"},
                {"ban", ".+"},
                {"ban BotUser 0s шум", "(Срок должен быть|The term must be)"},
                {"banip", ".+"},
                {"mute", ".+"},
                {"muteip", ".+"},
                {"unban", ".+"},
                {"unbanip", ".+"},
                {"unmute", ".+"},
                {"unmuteip", ".+"},
                {"warn", "(Использование|Usage): warn"},
        };
        // Later checks scan every call since this mark, covering every command in the test.
        int start = vk.mark();
        for (String[] command : staff) {
            int mark = vk.mark();
            // Staff commands are sent with a leading slash into the staff chat.
            vkSays(61003, STAFF_CHAT, "/" + command[0]);
            // Any reply that matches counts, except replies in the VK admin chat.
            answered(mark, command[0], command[1]);
        }
        // Mark 0 searches every VK call so far, confirming the blacklist reply was sent into the
        // staff chat.
        vkAnswer(0, STAFF_CHAT, "Добавили @id61099 в ЧС бота");
        // adding answers that the id is added, without the whole list (blacklist info)
        assertTrue(vk.callsSince(start).stream().noneMatch(call -> String.valueOf(call.param("message")).contains("Bot by Vortex")));
        // an answer to a question goes to the asker's mail
        sql("INSERT INTO asks(player_id, text) VALUES (" + playerId("BotUser") + ", 'где спавн')");
        // The id of the inserted question is read back so that it can be answered with /ans.
        vkSays(61003, STAFF_CHAT, "/ans " + proxy.count("SELECT id FROM asks WHERE text = 'где спавн'") + " в центре");
        awaitCount(1, "SELECT COUNT(*) FROM mail WHERE text LIKE '%где спавн%в центре%' AND recipient_id = " + playerId("BotUser"));
        // The reprimand added earlier is stored with active = 1.
        awaitCount(1, "SELECT COUNT(*) FROM bot_reprimands WHERE reason = 'опоздал на смену' AND active = 1");

        // player commands in private messages, each by its names
        String[][] player = {
                {"help", "помощь", "(Выберите действие|Choose an action)"},
                {"online", "онлайн", "(Онлайн|Online): \\d+"},
                {"stats", "статистика", "(статистика|stats) <bw"},
                {"account", "аккаунт", "(Аккаунт|Account):"},
                {"account main BotUser", "аккаунт основа BotUser", "(Основной аккаунт|Main account): .*BotUser"},
                {"mail", "почта", "(Почта|Mail):"},
                {"berry", "ягоды", "(Ягоды|Berries):"},
                {"link", "привязать", "(привязать|link) <"},
                {"choose чай или кофе", "выбери чай или кофе", "(Я выбираю|I choose): (чай|кофе)"},
                {"info дождь", "инфа дождь", "дождь — "},
                {"truth небо синее", "правда небо синее", "(Правда|Ложь|True|False|Скорее|Rather)"},
                {"when лето", "когда лето", "(Это случится через|It will happen in)"},
        };
        // Each command is sent twice: once by its English name and once by its Russian name.
        for (String[] command : player) {
            for (int i = 0; i < 2; i++) {
                int mark = vk.mark();
                int proxyMark = proxy.mark();
                vkSays(61004, 61004, command[i]);
                answered(mark, command[i], command[2]);
                // Only the main-account command makes the test wait for a proxy log line before
                // the next command.
                if (command[0].startsWith("account main")) {
                    proxy.await(proxyMark, "main=1 для"); // the bot takes the user out and back in asynchronously
                }
            }
        }
        // This one mark covers the berry, mail and delete checks that follow.
        int mark = vk.mark();
        vkSays(61004, 61004, "ягоды собрать");
        answered(mark, "ягоды собрать", "(собрали ягоду|гнилой|picked a berry|rotten)");
        // a letter: special characters are refused, the recipient deletes it
        vkSays(61004, 61004, "почта отправить BotBoss привет 😀");
        // The emoji letter is refused. The plain letter after it is stored for the recipient.
        answered(mark, "почта отправить", "(нельзя использовать эмодзи|can't contain emoji)");
        vkSays(61004, 61004, "почта отправить BotBoss привет");
        awaitCount(1, "SELECT COUNT(*) FROM mail WHERE text = 'привет' AND recipient_id = " + playerId("BotBoss"));
        // The recipient, BotBoss, deletes the letter by its id in a private message.
        vkSays(61003, 61003, "почта удалить " + proxy.count("SELECT id FROM mail WHERE text = 'привет'"));
        answered(mark, "почта удалить", "(Письмо удалено|The letter is deleted)");
        // no command failed with an error report
        assertTrue(vk.callsSince(start).stream().noneMatch(call -> String.valueOf(call.param("message")).contains("Произошла ошибка, команда")));
        // Picking berries records a last-collect time in the user's properties.
        awaitCount(1, "SELECT COUNT(*) FROM bot_users WHERE properties LIKE '%berries.last_collect%' AND id = " + playerId("BotUser"));

        // Telegram and Discord map the same commands
        int dsMark = ds.mark();
        // The Discord reply goes to a channel whose id is the user's id, and the Telegram group
        // reply goes to chat -1002.
        ds.pushMessage(91004, "user", "help");
        dsAnswer(dsMark, 91004, "(Бот сервера|Server bot)");
        mark = tg.mark();
        tg.pushMessage(81004, "user", 81004, "private", "/help");
        tgAnswer(mark, 81004, "(Бот сервера|Server bot)");
        tg.pushMessage(81003, "boss", -1002, "group", "/asks");
        tgAnswer(mark, -1002, "В системе нет вопросов");
    }

    @Test
    void staffCommandsNeedTheRightAndUnknownOrForeignMessagesGetNoCommand() {
        offline("BotPlain", "10.63.0.1");
        linked("BotPlain", 61005, 81005, 0, false);

        int mark = vk.mark();
        // A linked user who is not an admin is refused a staff command, on VK and on Telegram
        // alike.
        vkSays(61005, STAFF_CHAT, "/ans 1 ответ");
        vkAnswer(mark, STAFF_CHAT, "не имеет полномочий для выполнения данной команды");
        mark = tg.mark();
        tg.pushMessage(81005, "plain", -1002, "group", "/ban BotPlain 1h test");
        tgAnswer(mark, -1002, "не имеет полномочий для выполнения данной команды");

        // a command for chats in private messages, one for private messages in a chat
        mark = vk.mark();
        // A chat-only command sent in a private message is refused, and the reverse case is
        // refused as well.
        vkSays(61005, 61005, "kick BotPlain шум");
        vkAnswer(mark, 61005, "можно использовать только в беседе");
        vkSays(61005, STAFF_CHAT, "/account");
        vkAnswer(mark, STAFF_CHAT, "можно использовать только в ЛС бота");

        // not linked: told to link; unknown command and a blacklisted user: no answer
        vkSays(61006, 61006, "stats");
        // VK id 61006 belongs to no user in bot_users, so the bot tells it to register.
        vkAnswer(mark, 61006, "Ваш аккаунт не зарегистрирован в системе");
        int dsMark = ds.mark();
        ds.pushMessage(91006, "stranger", "stats");
        dsAnswer(dsMark, 91006, "Ваш аккаунт не зарегистрирован в системе");
        mark = vk.mark();
        vkSays(61005, 61005, "nosuchcommand");
        vkSays(3, 3, "help");
        vkSays(61005, 61005, "help");
        // The reply to "help" arrives after the two messages sent before it.
        vkAnswer(mark, 61005, "(Выберите действие|Choose an action)");
        List<VkApiServer.Call> sent = vk.callsSince(mark);
        // Exactly one send to the two senders is expected, the help reply, so neither the unknown
        // command nor sender 3 got an answer.
        assertEquals(1, sent.stream().filter(call -> call.method().equals("messages.send")
                && (call.param("peer_id").equals("61005") || call.param("peer_id").equals("3"))).count(), sent::toString);
    }

    @Test
    void staffMessagesFromTheGameReachTheStaffChats() {
        // VK checks the callback server first: it must answer the confirmation code of bot.yml
        assertEquals("bot-confirmation-code", postCallback(new JSONObject().put("type", "confirmation").put("group_id", 1)));
        // The marks are taken before publishing, so only the notices caused here can match.
        int vkMark = vk.mark();
        int tgMark = tg.mark();
        int dsMark = ds.mark();
        try (Jedis redis = proxy.redis()) {
            redis.publish("bot-notify", "сервер hub-1 перезапущен");
            redis.publish("bot-important", "подозрительный вход");
            // The fields are split by "☭": server, player name, language and question text.
            redis.publish("new.ask", "hub-1☭BotAsker☭RU☭как пройти в библиотеку");
        }
        // Notices go to the VK and Telegram admin chats and to Discord channel 3003. The
        // "important" message is checked only on VK and Telegram.
        vkAnswer(vkMark, VK_ADMINS, "❗️ сервер hub-1 перезапущен");
        tgAnswer(tgMark, TG_ADMINS, "❗️ сервер hub-1 перезапущен");
        dsAnswer(dsMark, 3003, "❗️ сервер hub-1 перезапущен");
        vkAnswer(vkMark, VK_ADMINS, "❗️ подозрительный вход");
        tgAnswer(tgMark, TG_ADMINS, "❗️ подозрительный вход");
        vkAnswer(vkMark, STAFF_CHAT, "➡️ .*BotAsker.*как пройти в библиотеку");
        tgAnswer(tgMark, -1002, "➡️ .*BotAsker.*как пройти в библиотеку");
        // an answer given in the game
        try (Jedis redis = proxy.redis()) {
            // The fields are split by "☭": a flag, the answering staff member, the asker and the
            // answer.
            redis.publish("answer.admin", "false☭BotModer☭BotAsker☭третий поворот");
        }
        vkAnswer(vkMark, STAFF_CHAT, "➡️ .*\\[Ответ\\] BotModer .*-> BotAsker.*: .*третий поворот");

        // a console command that BotController reports
        proxy.send("alert Рестарт через 5 минут");
        vkAnswer(vkMark, VK_ADMINS, "⚠️ CONSOLE написал Рестарт через 5 минут на все сервера");
        tgAnswer(tgMark, TG_ADMINS, "⚠️ CONSOLE написал Рестарт через 5 минут на все сервера");
        dsAnswer(dsMark, 3003, "⚠️ CONSOLE написал Рестарт через 5 минут на все сервера");
    }

    // ---- VK, Telegram

    /** VK posts a new message to the bot's Callback API server */
    static void vkSays(long from, long peer, String text) {
        // The event has the Callback API's message_new shape, with the message under
        // object.message and no forwarded messages. The server must reply "ok".
        JSONObject message = new JSONObject().put("id", MESSAGE_IDS.incrementAndGet()).put("from_id", from)
                .put("peer_id", peer).put("text", text).put("fwd_messages", List.of());
        assertEquals("ok", postCallback(new JSONObject().put("type", "message_new").put("group_id", 1)
                .put("object", new JSONObject().put("message", message))));
    }

    private static String postCallback(JSONObject event) {
        try {
            // Network or interrupt errors are rethrown as AssertionError, so the test fails right
            // there.
            return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + callbackPort + "/"))
                    .POST(HttpRequest.BodyPublishers.ofString(event.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The text the VK bot sent to the peer after the mark that matches */
    static String vkAnswer(int mark, long peer, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // peer_id is compared as a string, and the regex may match any part of the message. The
        // wait lasts up to 20 s.
        return vk.await(mark, call -> call.method().equals("messages.send") && String.valueOf(peer).equals(call.param("peer_id"))
                && pattern.matcher(call.param("message")).find(), 20_000).param("message");
    }

    static String tgAnswer(int mark, long chat, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // The method name is compared without regard to case.
        return tg.await(mark, call -> call.method().equalsIgnoreCase("sendMessage") && String.valueOf(chat).equals(call.param("chat_id"))
                && pattern.matcher(call.param("text")).find(), 20_000).param("text");
    }

    /** The text the Discord bot sent to the channel (a user's direct messages: the user's id) after the mark */
    static String dsAnswer(int mark, long channel, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // The Discord bot posts to channels/<id>/messages, and the text is the "content" field of
        // the JSON body.
        return ds.await(mark, call -> call.path().equals("channels/" + channel + "/messages")
                && pattern.matcher(call.body().optString("content")).find(), 20_000).body().getString("content");
    }

    /** A VK answer after the mark, to the chat or to the sender, that matches */
    private static void answered(int mark, String command, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Calls into the VK admin chat are left out, because notices sent there could also match.
        vk.await(mark, c -> c.method().equals("messages.send") && !c.param("peer_id").equals(String.valueOf(VK_ADMINS))
                && pattern.matcher(c.param("message")).find(), 20_000);
    }

    private static String code(String text) {
        // Returns the text after the last space, or the whole text if it has no space.
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /** A player linked to VK/Telegram/Discord as BotService stores it; the other proxies learn it through bot-update */
    private static void linked(String name, long vkId, long tgId, long dsId, boolean admin, String... permissions) {
        int id = playerId(name);
        // An id of 0 means that network is not linked. main is always 1, and admin is stored as 1
        // or 0.
        sql("INSERT INTO bot_users(id, properties) VALUES (" + id + ", '" + new JSONObject().put("vk", vkId).put("ds", dsId)
                .put("tg", tgId).put("admin", admin ? 1 : 0).put("main", 1) + "')");
        for (String permission : permissions) {
            // INSERT IGNORE lets several tests add the same permission name.
            sql("INSERT IGNORE INTO permissions(name) VALUES ('" + permission + "')");
            sql("INSERT INTO player_permissions(player_id, permission_id) SELECT " + id + ", id FROM permissions WHERE name = '" + permission + "'");
        }
        // The permission service is reloaded only when permissions were added.
        if (permissions.length > 0) {
            proxy.sendAndAwait("bservice reload defaultPermissionService", "\\[console\\]");
        }
        int mark = proxy.mark();
        try (Jedis redis = proxy.redis()) {
            // Publishing "updateUser☭" plus the id makes the proxy reload this user. The log line
            // confirms it arrived, and the short sleep that follows gives the bot time to apply
            // it.
            redis.publish("bot-update", "updateUser☭" + id);
        }
        proxy.await(mark, "тип updateUser☭" + id);
        sleep(500);
    }

    private static void awaitLinked(int id, String network, long expected) {
        // Polls every 200 ms for up to 10 s. optLong returns 0 when the key is missing, so an
        // expected 0 also covers a network that was never stored.
        long deadline = System.currentTimeMillis() + 10_000;
        long value;
        do {
            sleep(200);
            try (CloseableDSLContext db = proxy.db()) {
                String properties = db.fetchValue("SELECT properties FROM bot_users WHERE id = ?", id).toString();
                value = new JSONObject(properties).optLong(network);
            }
        } while (value != expected && System.currentTimeMillis() < deadline);
        assertEquals(expected, value, network);
    }

    // ---- players

    private static void register(String name, String ip) {
        // The join waits for the /register prompt. After registering, the player must reach hub-1,
        // whether the log shows a join or a connect line.
        join(name, ip, "/register");
        int mark = proxy.mark();
        says(name, "/register " + PASS + " " + PASS, "(Вы зарегистрировались|You are registered)");
        proxy.await(mark, "\\[(join|connect) " + name + "\\] connected to hub-1");
    }

    /** A player who played before (the bots work for players who are not online) */
    private static void offline(String name, String ip) {
        // Inserted with no password and never online. Only the name and both IP columns are set.
        sql("INSERT INTO players(name, last_ip, reg_ip) VALUES ('" + name + "', '" + ip + "', '" + ip + "')");
    }

    private static void join(String name, String ip, String regex) {
        proxy.sendAndAwait("!join " + name + " " + ip, regex);
    }

    /** The player types a line (a command at most every 500 ms: ChatService) and is sent a line that matches */
    private static String says(String name, String text, String regex) {
        // Waiting 600 ms keeps each line past the 500 ms gap between commands.
        sleep(600);
        return proxy.sendAndAwait("!chat " + name + " " + text, "\\[to " + name + "\\] .*" + regex);
    }

    private static void quit(String name) {
        // The same spacing keeps the quit clear of the gap between commands.
        sleep(500);
        proxy.sendAndAwait("!quit " + name, "\\[quit " + name + "\\]");
    }

    // ---- database

    private static int playerId(String name) {
        try (CloseableDSLContext db = proxy.db()) {
            // Returns -1 when no row is found, because a null value is not a Number.
            return db.fetchValue("SELECT id FROM players WHERE name = ?", name) instanceof Number n ? n.intValue() : -1;
        }
    }

    private static void sql(String sql) {
        try (CloseableDSLContext db = proxy.db()) {
            db.execute(sql);
        }
    }

    private static void awaitCount(int expected, String sql) {
        // Polls every 200 ms for up to 10 s. Each check opens and closes its own context.
        long deadline = System.currentTimeMillis() + 10_000;
        int count;
        do {
            sleep(200);
            try (CloseableDSLContext db = proxy.db()) {
                count = ((Number) db.fetchValue(sql)).intValue();
            }
        } while (count != expected && System.currentTimeMillis() < deadline);
        assertEquals(expected, count, sql);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers can see it. The sleep may end early.
            Thread.currentThread().interrupt();
        }
    }
}
