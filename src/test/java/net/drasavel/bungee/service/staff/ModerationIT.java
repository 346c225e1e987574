package net.drasavel.bungee.service.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.ProxyHarness;
import net.drasavel.bungee.service.staff.punishment.PunishmentPacket;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AnticheatNotificationPacket;

import org.jooq.CloseableDSLContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import standin.paste.PasteServer;

/**
 * Наказания, предупреждения стаффа, права и доступ, как их видят игроки и стафф на прокси.
 * ModAdmin - стафф с правом *, команды консоли идут строкой в консоль.
 */
class ModerationIT {
    private static final String PASS = "Secret77";
    private static ProxyHarness proxy;

    @BeforeAll
    static void start() {
        proxy = ProxyHarness.shared();
        sql("INSERT IGNORE INTO servers(name, host, online_limit) VALUES ('auth-1', 'localhost:25580', 0), "
                + "('hub-1', 'localhost:25581', 0), ('mini-1', 'localhost:25582', 0), ('limit-1', 'localhost:25583', 1)");
        sql("INSERT IGNORE INTO server_groups(name, server_regex) VALUES ('hub_all', '^hub.*')");
        sql("REPLACE INTO messages(`key`, message, message_en) VALUES ('kick.format', '{kick.reason}', '{kick.reason}'), "
                + "('вы_забанены', 'бан: %cause%, осталось %time%', NULL), ('у_вас_мут', 'мут, осталось %time%', NULL), "
                + "('вы_были_кикнуты', 'кик: %cause%', NULL), ('check_perm', 'perm {result_session}', NULL), "
                + "('notify.anticheat', 'ac %player% %server% %violation%', NULL), ('chat.staff', 'staff: {message}', NULL), "
                + "('awarn.chat.получено_предупреждение', 'awarn {amount} {cause} {who}', NULL), "
                + "('awarn.chat.выдано_предупреждение', 'warned {amount} {cause}', NULL), ('пинг', 'ping %ping%', NULL)");
        proxy.sendAndAwait("bservice reload defaultBukkitServerService", "\\[console\\]");
        proxy.sendAndAwait("bservice reload defaultMessageService", "\\[console\\]");
        register("ModAdmin", "127.0.0.20");
        proxy.sendAndAwait("b}/'} user ModAdmin add *", "\\[console\\]");
        awaitCount(1, "SELECT COUNT(*) FROM player_permissions JOIN players p ON p.id = player_id WHERE p.name = 'ModAdmin'");
        sleep(1000);
    }

    @Test
    void banByNameKicksRefusesTheJoinWithCauseAndTimeReachesRedisAndIsLifted() throws Exception {
        register("ModBan", "127.0.0.21");
        BlockingQueue<byte[]> packets = subscribe(PunishmentPacket.CHANNEL);

        kicked(chat("ModAdmin", "/ban ModBan 7д читы"), "ModBan", "бан: читы, осталось 7 дн.");
        PunishmentPacket packet = PunishmentPacket.deserialize(packets.poll(10, TimeUnit.SECONDS));
        assertEquals(PunishmentType.BAN, packet.getPunishmentType());
        assertEquals(id("ModBan"), packet.getPlayerId());
        assertEquals(TimeUnit.DAYS.toMillis(7), packet.getPunishmentDuration());
        assertEquals("читы", packet.getPunishmentCause());

        // ник забанен с любого адреса, после /unban входит
        kicks("!join ModBan 127.0.0.22", "ModBan", "бан: читы, осталось 6 дн. 23 ч.");
        says("ModAdmin", "/ban ModBan 1д ещё", "у.игрока.есть.бан");
        says("ModAdmin", "/unban ModBan", "игрок.разбанен");
        assertEquals(0, count("SELECT COUNT(*) FROM punishments WHERE player_id = " + id("ModBan")));
        proxy.sendAndAwait("!join ModBan 127.0.0.21", inHub("ModBan"));

        // бан на время кончается сам: консоль банит на 3 секунды
        kicks("ban ModBan 3с коротко", "ModBan", "бан: коротко");
        kicks("!join ModBan 127.0.0.21", "ModBan", "бан: коротко");
        sleep(3500);
        proxy.sendAndAwait("!join ModBan 127.0.0.21", inHub("ModBan"));
        says("ModAdmin", "/ban ModBan 1x плохое_время", "некорректное_значение|1x");
    }

    @Test
    void ipBanRefusesEveryAccountOfTheAddressButNotOtherAddresses() {
        register("ModIpOne", "127.0.0.31");
        register("ModIpOther", "127.0.0.32");
        int mark = chat("ModAdmin", "/banip 127.0.0.31 1д твинки");
        kicked(mark, "ModIpOne", "бан: твинки");
        proxy.sendAndAwait("!join ModIpTwo 127.0.0.31", "\\[join ModIpTwo\\] connected to auth-1");
        kicked(chat("ModIpTwo", "/register " + PASS + " " + PASS), "ModIpTwo", "бан: твинки");
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[kick ModIpOther]")));
        assertEquals(1, count("SELECT COUNT(*) FROM punishments WHERE player_ip = '127.0.0.31' AND type = 'ban'"));

        says("ModAdmin", "/unbanip ModIpOne", "игрок.разбанен");
        awaitCount(0, "SELECT COUNT(*) FROM punishments WHERE player_ip = '127.0.0.31'");
        // аккаунт, забаненный по нику вместе с айпи, остается забаненным до /unban
        kicks("!join ModIpOne 127.0.0.33", "ModIpOne", "бан: твинки");
        says("ModAdmin", "/unban ModIpOne", "игрок.разбанен");
        proxy.sendAndAwait("!join ModIpOne 127.0.0.33", "connected to (hub-1|auth-1)");
    }

    @Test
    void muteStopsChatUntilUnmuteByNameAndByIp() {
        register("ModMute", "127.0.0.41");
        says("ModAdmin", "/mute ModMute 10м флуд", "игрок.забанен");
        sleep(1000);
        says("ModMute", "привет", "мут, осталось 9 мин. 5\\d сек.");
        says("ModAdmin", "/unmute ModMute", "игрок.разбанен");
        sleep(1000);
        proxy.await(chat("ModMute", "снова"), "\\[to-server hub-1 ModMute\\] снова");

        says("ModAdmin", "/muteip 127.0.0.41 20м флуд", "игрок.забанен");
        sleep(1000);
        says("ModMute", "айпи", "мут, осталось");
        says("ModAdmin", "/unmuteip 127.0.0.41", "игрок.разбанен");
        says("ModAdmin", "/unmute ModMute", "игрок.разбанен");
        sleep(1000);
        proxy.await(chat("ModMute", "свободен"), "\\[to-server hub-1 ModMute\\] свободен");
    }

    @Test
    void kickAndHistoryListEachPunishment() throws Exception {
        PasteServer paste = new PasteServer(28151).start();
        try {
            register("ModHist", "127.0.0.51");
            int mark = chat("ModAdmin", "/kick ModHist мешает");
            kicked(mark, "ModHist", "кик: мешает");
            proxy.await(mark, "\\[to ModAdmin\\] .*вы_кикнули_игрока");
            proxy.sendAndAwait("!join ModHist 127.0.0.51", inHub("ModHist"));
            says("ModAdmin", "/mute ModHist 1ч спам", "игрок.забанен");
            says("ModAdmin", "/unmute ModHist", "игрок.разбанен");
            says("ModAdmin", "/ban ModHist 2д гриф", "игрок.забанен");

            Matcher url = Pattern.compile("Result here: http://localhost:28151/(\\w+)")
                    .matcher(says("ModAdmin", "/history ModHist", "Result here"));
            assertTrue(url.find());
            String history = paste.get(url.group(1));
            for (String entry : new String[]{"KICK(1)", "за мешает", "MUTE(1)", "за спам на 1 ч.", "BAN(1)", "за гриф на 2 дн."}) {
                assertTrue(history.contains(entry), entry + " in " + history);
            }
        } finally {
            paste.stop();
        }
    }

    @Test
    void awarnWarnsThePlayerTellsTheStaffAndTheThirdTakesTheStaffGroup() {
        groups("moder-test");
        register("ModWarn", "127.0.0.61");
        proxy.sendAndAwait("b}/'} user ModWarn group add moder-test", "\\[console\\]");
        awaitCount(1, "SELECT COUNT(*) FROM player_permission_groups JOIN players p ON p.id = player_id WHERE p.name = 'ModWarn'");

        int mark = chat("ModAdmin", "/awarn ModWarn грубость");
        proxy.await(mark, "\\[to ModWarn\\] .*awarn 1 грубость ModAdmin");
        proxy.await(mark, "\\[to ModAdmin\\] .*staff: warned 1 грубость");
        says("ModAdmin", "/awarn ModWarn опоздание", "staff: warned 2");
        says("ModAdmin", "/awarn ModWarn хамство", "staff: warned 3");
        assertEquals(3, count("SELECT COUNT(*) FROM awarns WHERE player_id = " + id("ModWarn")));
        awaitCount(0, "SELECT COUNT(*) FROM player_permission_groups WHERE player_id = " + id("ModWarn"));
        says("ModAdmin", "/awarn NoSuchModPlayer x", "этого_игрока_никогда_не_было");
    }

    @Test
    void cheatNoticesReachTheStaffAndTheAnticheatKickSendsThePlayerToTheHub() {
        register("ModCheat", "127.0.0.71");
        int mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            jedis.publish(AnticheatNotificationPacket.CHANNEL, new AnticheatNotificationPacket(id("ModCheat"), "Fly x3").serialize());
        }
        proxy.await(mark, "\\[to ModAdmin\\] .*ac .*ModCheat.* Fly x3");
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[to ModCheat] §fac ")));

        proxy.sendAndAwait("!connect ModCheat mini-1", "\\[connect ModCheat\\] connected to mini-1");
        mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            jedis.publish("ackick", id("ModCheat") + "☭speed☭Speed☭4.5☭false");
        }
        proxy.await(mark, "\\[connect ModCheat\\] connected to hub-1");
        proxy.await(mark, "\\[to ModCheat\\] .*подозрение_на_читы", 15_000);
    }

    @Test
    void permissionsComeFromInheritedGroupsAndTimedGrantsExpire() {
        register("ModPerm", "127.0.0.81");
        groups("modparent", "modchild");
        for (String line : new String[]{"b}/'} group modparent add mod.test.inherited", "b}/'} group modchild group add modparent",
                "b}/'} user ModPerm add drasavel.libs.command.checkperm", "b}/'} user ModPerm group add modchild",
                "b}/'} user ModPerm add mod.test.timed true 3с"}) {
            proxy.sendAndAwait(line, "\\[console\\]");
        }
        says("ModPerm", "/bcheckperm mod.test.inherited", "perm true");
        says("ModPerm", "/bcheckperm mod.test.timed", "perm true");
        says("ModPerm", "/bcheckperm mod.test.other", "perm false");
        sleep(3500);
        proxy.sendAndAwait("b}/'} reload", "\\[console\\]");
        says("ModPerm", "/bcheckperm mod.test.timed", "perm false");
        says("ModPerm", "/bcheckperm mod.test.inherited", "perm true");
        proxy.sendAndAwait("b}/'} group modchild group remove modparent", "\\[console\\]");
        says("ModPerm", "/bcheckperm mod.test.inherited", "perm false");
    }

    @Test
    void whitelistOnRefusesUnlistedPlayersOffLetsThemInAndADisabledServiceLosesItsCommand() {
        register("ModWhite", "127.0.0.91");
        quit("ModWhite");
        proxy.send("bwhitelist on");
        try {
            kicks("!join ModWhite 127.0.0.91", "ModWhite", "техработы");
            proxy.send("bwhitelist add ModWhite");
            proxy.sendAndAwait("!join ModWhite 127.0.0.91", inHub("ModWhite"));
        } finally {
            proxy.send("bwhitelist off");
        }
        proxy.sendAndAwait("!join ModWhite2 127.0.0.92", "\\[join ModWhite2\\] connected to auth-1");

        proxy.sendAndAwait("bservice disable whiteListService", "Модуль выключен");
        proxy.sendAndAwait("bwhitelist on", "\\[console\\]");
        proxy.sendAndAwait("!join ModWhite3 127.0.0.93", "\\[join ModWhite3\\] connected to auth-1");
    }

    private static int id(String name) {
        for (int i = 0; i < 50; i++) {
            try (CloseableDSLContext db = proxy.db()) {
                org.jooq.Record record = db.fetchOne("SELECT id FROM players WHERE name = ?", name);
                if (record != null) return record.get(0, int.class);
            }
            sleep(100);
        }
        throw new AssertionError("no player " + name);
    }

    /** Группы прав (b}/'} creategroup падает в DefaultPermissionService.getGroup на новой группе): строкой в базе и перезагрузкой прав */
    private static void groups(String... names) {
        for (String name : names) sql("INSERT IGNORE INTO permission_groups(name) VALUES ('" + name + "')");
        proxy.sendAndAwait("b}/'} reload", "\\[console\\]");
    }

    private static BlockingQueue<byte[]> subscribe(byte[] channel) {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        BinaryJedisPubSub pubSub = new BinaryJedisPubSub() {
            @Override
            public void onMessage(byte[] channel, byte[] message) {
                received.add(message);
            }
        };
        Thread thread = new Thread(() -> {
            try (Jedis jedis = proxy.redis()) {
                jedis.subscribe(pubSub, channel);
            }
        });
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 50 && !pubSub.isSubscribed(); i++) sleep(100);
        return received;
    }

    private static void register(String name, String ip) {
        proxy.sendAndAwait("!join " + name + " " + ip, "\\[join " + name + "\\] connected to auth-1");
        int mark = chat(name, "/register " + PASS + " " + PASS);
        proxy.await(mark, inHub(name));
        id(name);
        sleep(500);
    }

    /** Шлет строку консоли/хоста и ждет кика игрока с причиной и его выхода (после этого он может зайти снова) */
    private static void kicks(String line, String name, String reason) {
        int mark = proxy.mark();
        proxy.send(line);
        kicked(mark, name, reason);
    }

    private static void kicked(int mark, String name, String reason) {
        proxy.await(mark, "\\[kick " + name + "\\] .*" + reason);
        proxy.await(mark, "\\[quit " + name + "\\]");
    }

    private static void quit(String name) {
        sleep(500);
        proxy.sendAndAwait("!quit " + name, "\\[quit " + name + "\\]");
    }

    private static String inHub(String name) {
        return "\\[(join|connect) " + name + "\\] connected to hub-1";
    }

    /** Игрок пишет строку (команды не чаще раза в 500 мс: ChatService); возвращает отметку перед ней */
    private static int chat(String name, String text) {
        sleep(600);
        int mark = proxy.mark();
        proxy.send("!chat " + name + " " + text);
        return mark;
    }

    private static String says(String name, String text, String regex) {
        return proxy.await(chat(name, text), "\\[to " + name + "\\] .*(" + regex + ")");
    }

    private static void sql(String sql) {
        try (CloseableDSLContext db = proxy.db()) {
            db.execute(sql);
        }
    }

    private static int count(String sql) {
        try (CloseableDSLContext db = proxy.db()) {
            return db.fetchOne(sql).get(0, int.class);
        }
    }

    private static void awaitCount(int expected, String sql) {
        for (int i = 0; i < 50 && count(sql) != expected; i++) sleep(100);
        assertEquals(expected, count(sql));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
