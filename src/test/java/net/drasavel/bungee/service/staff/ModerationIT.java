/*
 * Drives the shared test proxy through console lines and simulated players to check moderation and
 * access control end to end. Each check takes a log mark, sends lines through ProxyHarness, and
 * then waits for matching log lines after that mark, such as '[kick Name]', '[quit Name]' or '[to
 * Name]'. The proxy, its database and Redis are shared, so tests register their own players on
 * separate loopback addresses. Tests that change a service config restore it in a finally block.
 * Stafford is prepared once in start() and issues the staff commands.
 */
package net.drasavel.bungee.service.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.ProxyHarness;
import net.drasavel.bungee.service.staff.punishment.PunishmentPacket;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AnticheatNotificationPacket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import standin.paste.PasteServer;

/**
 * Модерация и доступ, как их видят игроки, персонал и консоль на прокси: наказания, /awarn, античит, права,
 * белый и черный списки, проверка на прокси, адрес входа, лимит онлайна, команды администрирования.
 * Stafford - персонал с правом *, строки без "!" идут в консоль. Тексты сообщений - из миграции V3 (игроки EN).
 */
class ModerationIT {
    private static ProxyHarness proxy;

    /**
     * Seeds two extra backend servers, reloads the server service, and gives Stafford the rights
     * before the tests run. limit-1 has online_limit 1, so one published online name is enough to
     * make it full in the direct-IP test.
     */
    @BeforeAll
    static void start() {
        proxy = ProxyHarness.shared();
        // INSERT IGNORE keeps a second run against an already seeded database from failing on
        // duplicate names.
        proxy.sql("INSERT IGNORE INTO servers(name, host, online_limit) VALUES ('mini-1', 'localhost:25582', 0), "
                + "('limit-1', 'localhost:25583', 1)");
        // Reloads right after the insert so that the rows just added to servers are read before
        // '!connect ... mini-1' and '!connect ... limit-1' are used.
        proxy.sendAndAwait("bservice reload defaultBukkitServerService", "\\[console\\]");
        proxy.register("Stafford", "127.0.0.20");
        proxy.sendAndAwait("b}/'} user Stafford add *", "\\[console\\]");
        // персонал заходит уже с правами: уведомления античита включаются при входе
        proxy.quit("Stafford");
        // Rejoins from the same address used at registration, so the session goes straight to
        // hub-1; login() shows that a new address lands on auth-1 instead.
        proxy.sendAndAwait("!join Stafford 127.0.0.20", inHub("Stafford"));
        // Leaves a second for the join-time setup before tests rely on Stafford receiving staff
        // notices.
        ProxyHarness.sleep(1000);
    }

    /**
     * Covers a timed ban by a player, its Redis packet, refusal from another address, a repeated
     * ban, /unban, a console ban that expires by itself, and a rejected duration.
     */
    @Test
    void banByNameKicksRefusesTheJoinWithCauseAndTimeReachesRedisAndIsLifted() throws Exception {
        proxy.register("Banderas", "127.0.0.21");
        // Subscribes before /ban is issued, so the packet published by the ban is not missed.
        BlockingQueue<byte[]> packets = subscribe(PunishmentPacket.CHANNEL);

        int mark = proxy.chat("Stafford", "/ban Banderas 7д читы");
        kicked(mark, "Banderas", "banned: .*читы.*Unban in: .*7 d\\.");
        proxy.await(mark, "\\[to Stafford\\] .*Stafford .*banned .*Banderas.*cause: .*читы.*Term: .*7 d\\.");
        // Waits up to 10 seconds for the first packet on the channel.
        PunishmentPacket packet = PunishmentPacket.deserialize(packets.poll(10, TimeUnit.SECONDS));
        assertEquals(PunishmentType.BAN, packet.getPunishmentType());
        assertEquals(proxy.id("Banderas"), packet.getPlayerId());
        // The term '7д' must arrive as seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
        assertEquals(TimeUnit.DAYS.toMillis(7), packet.getPunishmentDuration());
        assertEquals("читы", packet.getPunishmentCause());

        // ник забанен с любого адреса; повторный бан не выдается; после /unban игрок входит
        login("Banderas", "127.0.0.22", "banned: .*читы.*Unban in: .*6 d\\. 23 h\\.");
        says("Stafford", "/ban Banderas 1д ещё", "already has a ban");
        says("Stafford", "/unban Banderas", "unbanned .*Banderas");
        // Waits until the row is gone from punishments, so the following login does not race the
        // removal.
        proxy.awaitCount(0, "SELECT COUNT(*) FROM punishments WHERE player_id = " + proxy.id("Banderas"));
        login("Banderas", "127.0.0.22", "connected to hub-1");

        // бан консоли на 3 секунды кончается сам; неверный срок не банит
        kicks("ban Banderas 3с коротко", "Banderas", "banned: .*коротко");
        refused("!join Banderas 127.0.0.22", "Banderas", "banned: .*коротко");
        // 3.5 s is past the 3-second term, so the next join must find the ban expired.
        ProxyHarness.sleep(3500);
        proxy.sendAndAwait("!join Banderas 127.0.0.22", inHub("Banderas"));
        // The bad term '5x' must be echoed in the reply. The count below confirms that no row with
        // that cause was stored.
        says("Stafford", "/ban Banderas 5x плохо", "5x");
        assertEquals(0, proxy.count("SELECT COUNT(*) FROM punishments WHERE cause = 'плохо'"));
    }

    @Test
    void ipBanRefusesEveryAccountOfTheAddressButNotOtherAddresses() {
        proxy.register("Ipolit", "127.0.0.31");
        proxy.register("Otherwise", "127.0.0.32");
        int mark = proxy.chat("Stafford", "/banip 127.0.0.31 1д твинки");
        kicked(mark, "Ipolit", "banned: .*твинки");
        proxy.await(mark, "\\[to Stafford\\] .*banned by IP: .*Ipolit");
        // Twinkle is a new account on the banned address. It reaches auth-1 first and is kicked
        // only once /register is sent.
        proxy.await(proxy.join("Twinkle", "127.0.0.31"), "\\[join Twinkle\\] connected to auth-1");
        kicked(proxy.chat("Twinkle", "/register " + ProxyHarness.PASSWORD + " " + ProxyHarness.PASSWORD), "Twinkle", "banned: .*твинки");
        // Otherwise uses a different address, so no kick line for it may appear after the mark.
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[kick Otherwise]")));
        // Exactly one address ban row is expected for 127.0.0.31.
        assertEquals(1, proxy.count("SELECT COUNT(*) FROM punishments WHERE player_ip = '127.0.0.31' AND type = 'ban'"));

        // /unbanip по нику снимает бан адреса, бан аккаунта по нику (выданный вместе с айпи) остается
        says("Stafford", "/unbanip Ipolit", "lifted the IP ban");
        proxy.awaitCount(0, "SELECT COUNT(*) FROM punishments WHERE player_ip = '127.0.0.31'");
        login("Ipolit", "127.0.0.33", "banned: .*твинки");
        says("Stafford", "/unban Ipolit", "unbanned");
        login("Ipolit", "127.0.0.33", "connected to hub-1");
    }

    @Test
    void muteStopsChatUntilUnmuteByNameAndByIp() {
        proxy.register("Muromets", "127.0.0.41");
        says("Stafford", "/mute Muromets 10м флуд", "muted .*Muromets");
        // A one-second wait lets the remaining 10-minute term drop below 10, so the reply reads 9
        // min.
        ProxyHarness.sleep(1000);
        says("Muromets", "привет", "muted for: .*9 min\\.");
        says("Stafford", "/unmute Muromets", "unmuted .*Muromets");
        ProxyHarness.sleep(1000);
        // After unmute, the chat must be forwarded, which is seen as the to-server line on hub-1.
        proxy.await(proxy.chat("Muromets", "снова"), "\\[to-server hub-1 Muromets\\] снова");

        says("Stafford", "/muteip 127.0.0.41 20м флуд", "muted by IP: .*Muromets");
        ProxyHarness.sleep(1000);
        // The 20-minute term minus the one-second wait is shown as 19 min.
        says("Muromets", "айпи", "muted for: .*19 min\\.");
        says("Stafford", "/unmuteip 127.0.0.41", "lifted the IP mute");
        says("Stafford", "/unmute Muromets", "unmuted");
        ProxyHarness.sleep(1000);
        proxy.await(proxy.chat("Muromets", "свободен"), "\\[to-server hub-1 Muromets\\] свободен");
    }

    @Test
    void kickAndHistoryListEachPunishment() throws Exception {
        // Returns null when the port is already bound; the finally stops only a server started
        // here.
        PasteServer paste = startPasteServer();
        try {
            proxy.register("Historian", "127.0.0.51");
            int mark = proxy.chat("Stafford", "/kick Historian мешает");
            kicked(mark, "Historian", "You were kicked: .*мешает");
            proxy.await(mark, "\\[to Stafford\\] .*You kicked");
            proxy.sendAndAwait("!join Historian 127.0.0.51", inHub("Historian"));
            says("Stafford", "/mute Historian 1ч спам", "muted .*Historian");
            says("Stafford", "/unmute Historian", "unmuted .*Historian");
            says("Stafford", "/ban Historian 2д гриф", "banned .*Historian");

            Matcher url = Pattern.compile("Result here: (http://localhost:\\d+)/(\\w+)")
                    .matcher(says("Stafford", "/history Historian", "Result here"));
            assertTrue(url.find());
            String history;
            try (InputStream in = new URL(url.group(1) + "/raw/" + url.group(2)).openStream()) {
                history = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Each of the three punishment types must show a count and its cause, with terms
            // formatted as '1 ч.' and '2 дн.'. The mute still appears even though it was lifted.
            for (String entry : new String[]{"KICK(1)", "за мешает", "MUTE(1)", "за спам на 1 ч.", "BAN(1)", "за гриф на 2 дн."}) {
                assertTrue(history.contains(entry), entry + " in " + history);
            }
        } finally {
            if (paste != null) paste.stop();
        }
    }

    @Test
    void awarnWarnsThePlayerTellsTheStaffAndTheThirdTakesTheStaffGroup() {
        // Warlock is put in a fresh group so the third warning can be seen removing it through
        // player_permission_groups.
        proxy.sendAndAwait("b}/'} creategroup moder-test", "Группа moder-test создана");
        proxy.register("Warlock", "127.0.0.61");
        proxy.sendAndAwait("b}/'} user Warlock group add moder-test", "\\[console\\]");
        // Waits for the group row before warning. Without this wait, the later wait for zero rows
        // could pass without the warning having any effect.
        proxy.awaitCount(1, "SELECT COUNT(*) FROM player_permission_groups WHERE player_id = " + proxy.id("Warlock"));

        int mark = proxy.chat("Stafford", "/awarn Warlock грубость");
        proxy.await(mark, "\\[to Warlock\\] .*warning from .*Stafford.*грубость.*Warnings this year: .*1");
        // The staff copy carries the running count, 1 here, then 2 and 3 below.
        proxy.await(mark, "\\[to Stafford\\] .*\\[Staff\\] .*warned a staff member: .*грубость.*1");
        says("Stafford", "/awarn Warlock опоздание", "warned a staff member: .*опоздание.*2");
        says("Stafford", "/awarn Warlock хамство", "warned a staff member: .*хамство.*3");
        assertEquals(3, proxy.count("SELECT COUNT(*) FROM awarns WHERE player_id = " + proxy.id("Warlock")));
        // After the third warning, the membership row must disappear.
        proxy.awaitCount(0, "SELECT COUNT(*) FROM player_permission_groups WHERE player_id = " + proxy.id("Warlock"));
        // A name that never joined is answered with a reply containing 'never'.
        says("Stafford", "/awarn NobodyEverWasHere x", "never");
    }

    @Test
    void cheatNoticesReachTheStaffAndTheAnticheatKickSendsThePlayerToTheHub() {
        proxy.register("Cheater", "127.0.0.71");
        int mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            // Publishes the notice straight to Redis, keyed by the player's database id.
            jedis.publish(AnticheatNotificationPacket.CHANNEL, new AnticheatNotificationPacket(proxy.id("Cheater"), "Fly x3").serialize());
        }
        proxy.await(mark, "\\[to Stafford\\] .*Anticheat.*Cheater.*Fly x3");
        // The player named in the notice must not receive it himself.
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[to Cheater]") && line.contains("Fly x3")));

        // Moves Cheater off the hub first, so the anticheat kick can be seen sending him back to
        // hub-1.
        proxy.sendAndAwait("!connect Cheater mini-1", "\\[connect Cheater\\] connected to mini-1");
        mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            // The payload is fields joined by '☭': player id, 'speed', 'Speed', 4.5 and false. The
            // lobby message must contain 'speed', and the suspicion notice must contain 'Speed'
            // and the value 4.50.
            jedis.publish("ackick", proxy.id("Cheater") + "☭speed☭Speed☭4.5☭false");
        }
        proxy.await(mark, "\\[connect Cheater\\] connected to hub-1");
        // This line gets a longer 15-second wait.
        proxy.await(mark, "\\[to Cheater\\] .*lobby from mini-1: .*speed", 15_000);
        // '[.,]' accepts 4.50 or 4,50, so the check holds under either decimal separator.
        proxy.await(mark, "\\[to Cheater\\] .*suspects .*Speed.*4[.,]50");
    }

    @Test
    void permissionsComeFromInheritedGroupsAndTimedGrantsExpire() {
        // создание группы перечитывает группы и права и асинхронно перезагружает права онлайн-игроков (и Stafford):
        // группы создаются до входа игрока, и следующая команда ждет конца перезагрузки, иначе она читает списки,
        // которые очищает следующее создание группы
        for (String line : new String[]{"b}/'} creategroup modparent", "b}/'} creategroup modchild","b}/'} group modparent add mod.test.inherited", "b}/'} group modchild group add modparent"}) {
            proxy.sendAndAwait(line, "\\[console\\]");
            ProxyHarness.sleep(1000);
        }
        proxy.register("Permyak", "127.0.0.81");
        // Grants the checkperm command, membership in modchild, and mod.test.timed set to true for
        // 3 seconds ('3с').
        for (String line : new String[]{"b}/'} user Permyak add drasavel.libs.command.checkperm", "b}/'} user Permyak group add modchild",
                "b}/'} user Permyak add mod.test.timed true 3с"}) {
            proxy.sendAndAwait(line, "\\[console\\]");
        }
        // mod.test.inherited reaches Permyak only because modchild inherits modparent.
        says("Permyak", "/bcheckperm mod.test.inherited", "Session has it: .*true");
        says("Permyak", "/bcheckperm mod.test.timed", "Session has it: .*true");
        says("Permyak", "/bcheckperm mod.test.other", "Session has it: .*false");
        // истекшее право не загружается: после перезахода его нет
        ProxyHarness.sleep(4000);
        proxy.quit("Permyak");
        proxy.sendAndAwait("!join Permyak 127.0.0.81", inHub("Permyak"));
        says("Permyak", "/bcheckperm mod.test.timed", "Session has it: .*false");
        says("Permyak", "/bcheckperm mod.test.inherited", "Session has it: .*true");
        // Removing the inheritance must take effect for the online session without a rejoin.
        proxy.sendAndAwait("b}/'} group modchild group remove modparent", "\\[console\\]");
        says("Permyak", "/bcheckperm mod.test.inherited", "Session has it: .*false");
    }

    @Test
    void whitelistOnRefusesUnlistedPlayersOffLetsThemInAndADisabledServiceLosesItsCommandAndListener() {
        proxy.register("Whitney", "127.0.0.91");
        proxy.quit("Whitney");
        // send does not wait; the refusal below is what shows the whitelist is on.
        proxy.send("bwhitelist on");
        try {
            refused("!join Whitney 127.0.0.91", "Whitney", "maintenance");
            proxy.send("bwhitelist add Whitney");
            proxy.sendAndAwait("!join Whitney 127.0.0.91", inHub("Whitney"));
            // команды сохраняют белый список в конфиг: перезагрузка и рестарт его не теряют
            String saved = read(new File(proxy.dir(), "plugins/BungeeLibs/white-list.yml"));
            assertTrue(saved.contains("enable: true") && saved.contains("- Whitney"), saved);
            proxy.quit("Whitney");
            proxy.send("bwhitelist remove Whitney");
            proxy.send("bwhitelist off");
            proxy.sendAndAwait("!join Whitney 127.0.0.91", inHub("Whitney"));
            proxy.quit("Whitney");

            proxy.send("bwhitelist on");
            // With the service disabled, a join passes even though the whitelist was just switched
            // on, and the bwhitelist command is gone.
            proxy.sendAndAwait("bservice disable whiteListService", "Модуль выключен");
            proxy.sendAndAwait("!join Whitney 127.0.0.91", inHub("Whitney"));
            proxy.sendAndAwait("bwhitelist off", "Unknown command: bwhitelist off");
        } finally {
            // перезагрузка берет enable: false из конфига и снимает техработы с MOTD
            config("white-list", "enable: false\n");
            proxy.sendAndAwait("bservice reload whiteListService", "Модуль перезагружен");
        }
    }

    @Test
    void blacklistedAndProxyAddressesAreRefusedAndCleanOnesLetIn() throws Exception {
        File list = new File(proxy.dir(), "moderation-test.netset");
        Files.write(list.toPath(), "127.0.1.0/24\n".getBytes(StandardCharsets.UTF_8));
        // The list is given as a file: URI from toURI. cache-time-seconds 86400 is one day.
        config("blacklist", "blacklists-enable: true\nblacklists:\n  test:\n    url: '" + list.toURI() + "'\n"
                + "    cache-time-seconds: 86400\n");
        proxy.sendAndAwait("bservice reload blackListService", "Модуль перезагружен");
        try {
            kicked(proxy.join("Blackjack", "127.0.1.5"), "Blackjack", "blacklisted");
            int mark = proxy.join("Cleaner", "127.0.0.96");
            proxy.await(mark, "\\[join Cleaner\\] connected to auth-1");
            // Waits a second after connecting, so a late kick of the clean address would still
            // show up.
            ProxyHarness.sleep(1000);
            assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[kick Cleaner]")));
        } finally {
            config("blacklist", "blacklists-enable: false\n");
            proxy.sendAndAwait("bservice reload blackListService", "Модуль перезагружен");
        }

        // порт прокси открыт только на 127.0.0.77: второй вход с этого адреса отклоняется по кешу проверки
        try (ServerSocket proxyPort = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.77"))) {
            // Port 0 lets the system pick a free port, and that port number is written into
            // proxy-ports.
            config("antiproxy", "proxy-check-enable: true\nproxy-ports: ['" + proxyPort.getLocalPort() + "']\n");
            proxy.sendAndAwait("bservice reload antiProxyService", "Модуль перезагружен");
            int mark = proxy.join("Honest", "127.0.0.78");
            kicked(proxy.join("Proxima", "127.0.0.77"), "Proxima", "through a proxy");
            proxy.await(proxy.join("Vpnuser", "127.0.0.77"), "\\[kick Vpnuser\\] .*through a proxy");
            assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[kick Honest]")));
        } finally {
            config("antiproxy", "proxy-check-enable: false\n");
            proxy.sendAndAwait("bservice reload antiProxyService", "Модуль перезагружен");
        }
    }

    @Test
    void directIpJoinsOfOldAccountsFullServersAndTheIpsetOfKnownAddresses() {
        // адрес входа: старого игрока, вошедшего по айпи, кикает; нового (до 2 дней) - нет
        proxy.register("Domino", "127.0.0.101");
        proxy.quit("Domino");
        // Backdates the registration by 3 days, past the 2-day window, so Domino counts as an old
        // account.
        proxy.sql("UPDATE players SET registration = NOW() - INTERVAL 3 DAY WHERE name = 'Domino'");
        kicks("!join Domino 127.0.0.101 127.0.0.1", "Domino", "not by its IP");
        int mark = proxy.join("Newbie", "127.0.0.102 127.0.0.1");
        proxy.await(mark, "\\[join Newbie\\] connected to auth-1");
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[kick Newbie]")));

        // лимит онлайна: на полный сервер пускает только того, у кого есть право обхода
        proxy.register("Limiter", "127.0.0.103");
        try (Jedis jedis = proxy.redis()) {
            // Reports one online name for limit-1, whose online_limit is 1, which makes the server
            // full.
            jedis.publish("server.status", "{\"serverName\":\"limit-1\",\"onlineNames\":[\"Somebody\"]}");
        }
        // Gives the proxy half a second to take in the status before the connect.
        ProxyHarness.sleep(500);
        mark = proxy.mark();
        proxy.send("!connect Limiter limit-1");
        proxy.await(mark, "\\[to Limiter\\] .*The server is full");
        // Stafford holds *, which includes the bypass right, so he gets onto the full server.
        proxy.sendAndAwait("!connect Stafford limit-1", "\\[connect Stafford\\] connected to limit-1");
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[connect Limiter] connected to limit-1")));
        // Sends Stafford back to hub-1.
        proxy.sendAndAwait("!connect Stafford hub-1", "\\[connect Stafford\\] connected to hub-1");

        // обход защиты от DDoS: адреса игроков за 7 дней уходят в ipset, новый адрес добавляется при входе
        config("antiddos-bypass", "enable: true\n");
        try {
            proxy.sendAndAwait("bservice reload antiDdosBypassService", "Модуль перезагружен");
            // Reuses the earlier mark. The reload must run an ipset restore from the ipsetDB file.
            proxy.await(mark, "ipset restore -file .*ipsetDB");
            proxy.await(proxy.join("Ddosik", "127.0.0.104"), "\\[join Ddosik\\] connected to auth-1");
            proxy.chat("Ddosik", "/register " + ProxyHarness.PASSWORD + " " + ProxyHarness.PASSWORD);
            proxy.await(mark, "ipset -A anti_ddos_bypass_ips 127.0.0.104");
            String ipset = read(new File(proxy.dir(), "plugins/BungeeLibs/ipsetDB"));
            assertTrue(ipset.contains("add anti_ddos_bypass_ips_temp 127.0.0.20\n"), ipset);
            assertTrue(ipset.contains("swap anti_ddos_bypass_ips anti_ddos_bypass_ips_temp"), ipset);
        } finally {
            config("antiddos-bypass", "enable: false\n");
            proxy.sendAndAwait("bservice reload antiDdosBypassService", "Модуль перезагружен");
        }
    }

    @Test
    void adminCommandsListReloadTestPingAndCancelAStop() {
        proxy.sendAndAwait("bservice list", "punishmentService");
        proxy.sendAndAwait("bservice reload stopService", "Модуль перезагружен");
        // An unknown service name is answered with 'Модуль не найден'.
        proxy.sendAndAwait("bservice reload noSuchModerationThing", "Модуль не найден");
        says("Stafford", "/btest", "end \\(\\d+ms\\)");
        says("Stafford", "/bping", "Your ping: .*\\d+ ms");
        // A player's /stop is refused.
        says("Stafford", "/stop", "только из консоли");

        int mark = proxy.mark();
        // The 60-second countdown is announced to online players, and cancel aborts it.
        proxy.send("stop 60");
        proxy.await(mark, "\\[to Stafford\\] .*restarts in 60 sec");
        proxy.sendAndAwait("stop cancel", "\\[console\\]");
        // A smooth stop closes the listener. Cancelling reopens it, which shows as 'Listening on',
        // and the proxy must still be alive two seconds later.
        proxy.sendAndAwait("stop smooth", "Гладкое выключение");
        proxy.await(mark, "Closing listener");
        proxy.sendAndAwait("stop cancel", "\\[console\\]");
        proxy.await(mark, "Listening on");
        ProxyHarness.sleep(2000);
        assertTrue(proxy.isAlive());
    }

    /** Конфиг сервиса плагина (перечитывается через /bservice reload) */
    private static void config(String name, String yaml) {
        // Files.write truncates the file, so keys missing from yaml are dropped. Any IOException
        // fails the test.
        try {
            Files.write(new File(proxy.dir(), "plugins/BungeeLibs/" + name + ".yml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String read(File file) {
        // Polls up to 50 times at 100 ms, about 5 s, because the proxy may write the file after
        // the command returns. A file still missing after that fails the test with an
        // AssertionError.
        for (int i = 0; i < 50 && !file.exists(); i++) ProxyHarness.sleep(100);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Сервер паст на адресе из paste-utils.yml тестового прокси, если его еще не поднял другой тест */
    private static PasteServer startPasteServer() throws IOException {
        try {
            // A BindException means the port is already in use; the null return then tells the
            // caller not to stop anything.
            return new PasteServer(28141).start();
        } catch (BindException e) {
            return null;
        }
    }

    /**
     * Collects every message on the channel into the returned queue from a daemon thread blocked
     * in subscribe. It waits up to about 5 s for the subscription to become active, so a message
     * published right after the return is not lost. The daemon flag keeps the thread from holding
     * the JVM open.
     */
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
        for (int i = 0; i < 50 && !pubSub.isSubscribed(); i++) ProxyHarness.sleep(100);
        return received;
    }

    /** Вход с нового адреса: пароль спрашивают заново */
    private static void login(String name, String ip, String regex) {
        // A join from an address not seen before lands on auth-1, where /login decides the
        // outcome.
        proxy.sendAndAwait("!join " + name + " " + ip, "\\[join " + name + "\\] connected to auth-1");
        int mark = proxy.chat(name, "/login " + ProxyHarness.PASSWORD);
        // Accepts either a kick or a connect, so the same helper covers refused and allowed
        // logins. The next wait then needs a quit or a connect line.
        proxy.await(mark, "\\[(kick|connect) " + name + "\\] .*" + regex);
        proxy.await(mark, "\\[(quit|connect) " + name + "\\]");
    }

    /** Шлет строку и ждет кика игрока с причиной и его выхода (после этого он может зайти снова) */
    private static void kicks(String line, String name, String reason) {
        int mark = proxy.mark();
        proxy.send(line);
        kicked(mark, name, reason);
    }

    /**
     * Both waits use the same mark: first the kick with its reason, then the quit.
     */
    private static void kicked(int mark, String name, String reason) {
        proxy.await(mark, "\\[kick " + name + "\\] .*" + reason);
        proxy.await(mark, "\\[quit " + name + "\\]");
    }

    /** Вход отклонен до подключения к серверу */
    private static void refused(String line, String name, String reason) {
        proxy.sendAndAwait(line, "\\[kick " + name + "\\] .*" + reason);
    }

    private static String inHub(String name) {
        // Accepts either a join or a connect line that ends on hub-1.
        return "\\[(join|connect) " + name + "\\] connected to hub-1";
    }

    private static String says(String name, String text, String regex) {
        // Chats as the player and returns the first reply to that player matching regex. The regex
        // is wrapped in a group so that any alternation inside it stays after the '[to name] .*'
        // prefix.
        return proxy.await(proxy.chat(name, text), "\\[to " + name + "\\] .*(" + regex + ")");
    }
}
