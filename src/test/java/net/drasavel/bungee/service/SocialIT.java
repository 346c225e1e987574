/*
 * Exercises the proxy's social features through the shared ProxyHarness: players join, chat and
 * quit through console lines, and results are read from the proxy log, Redis, JMX, a local paste
 * server and the database. start must run before any test. It joins and registers three players,
 * and it points the static SQL service at the harness database so that jobs created in this JVM
 * write to the same tables the proxy uses. Most helpers return a log mark taken before an action,
 * and proxy.await searches from that mark. Database effects are polled through awaitCount, because
 * the proxy writes some of them later.
 */
package net.drasavel.bungee.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import java.util.Set;

import net.drasavel.ProxyHarness;
import net.drasavel.bungee.worker.ClearStatisticWorker;
import net.drasavel.core.api.Party;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.SQLService;
import net.drasavel.core.arhitecture.changeabel.Change;
import net.drasavel.core.arhitecture.changeabel.Changeable;
import net.drasavel.core.arhitecture.changeabel.ChangeableTable;
import net.drasavel.core.service.commandque.CommandQueService;
import net.drasavel.core.service.commandque.Constants;
import net.drasavel.core.service.statistics.DefaultStatisticService;

import org.jooq.CloseableDSLContext;
import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import standin.paste.PasteServer;

/**
 * Friends, party, mail, guilds, donate, statistics and logs, JMX and the scheduled work, as players meet them on the
 * stand-in proxy. Messages the assertions read through are put in `messages` so that their placeholders show.
 */
class SocialIT {
    /**
     * Comes from ProxyHarness.shared(), so stop leaves the proxy running and closes only the paste
     * server and this database context.
     */
    private static ProxyHarness proxy;
    private static PasteServer paste;
    private static CloseableDSLContext db;

    @BeforeAll
    static void start() throws Exception {
        paste = new PasteServer(28141).start(); // paste-utils.yml of the test proxy points here
        proxy = ProxyHarness.shared();
        db = proxy.db();
        // A player counts as registered only once the log shows it connected to the hub, which
        // follows a successful /register.
        for (String name : new String[]{"Varvara", "Trofim", "Ulyana"}) {
            join(name);
            proxy.await(chat(name, "/register Sx7pass91 Sx7pass91"), "\\[connect " + name + "\\] connected to hub");
        }
        // All three accessors return the same context, so reads and writes by the services built
        // in this JVM go to the harness database and are not split across connections.
        SQL.setSqlService(new SQLService() { // the in-process jobs below write where the proxy does
            public DSLContext getJooq() { return db; }
            public DSLContext getSlaveJooq() { return db; }
            public DSLContext getModeJooq() { return db; }
        });
    }

    @AfterAll
    static void stop() {
        paste.stop();
        db.close();
    }

    @Test
    void friendsRequestAcceptListNoticeRemoveAndReject() {
        says("Varvara", "/f add Varvara", "You can not add yourself");
        // The same mark is used for both awaits that follow, so the notice to the target and the
        // confirmation to the sender are both searched for in the log written after the request.
        int mark = chat("Varvara", "/f add Trofim");
        proxy.await(mark, "\\[to Trofim\\] .*Varvara.*wants to be your friend");
        proxy.await(mark, "\\[to Varvara\\] .*Friend request sent to .*Trofim");
        says("Varvara", "/f add Trofim", "You have sent a request to this player already");
        mark = chat("Trofim", "/f accept Varvara");
        proxy.await(mark, "\\[to Varvara\\] .*Trofim.*accepted your friend request");
        // The friend list is stored as a bracketed list of ids, and the row must equal exactly one
        // id in brackets. If the second player's id were 2, the column must read "[2]", and any
        // second friend would make the count 0.
        awaitCount(1, "SELECT COUNT(*) FROM player_friend f JOIN players p ON p.id = f.player_id "
                + "WHERE p.name = 'Varvara' AND f.friends = CONCAT('[', (SELECT id FROM players WHERE name = 'Trofim'), ']')");
        proxy.await(chat("Varvara", "/f online"), "- .*Trofim.*at ");

        // quit and join return a mark taken before they act, so the notices they trigger for
        // online friends are found.
        mark = quit("Trofim");
        proxy.await(mark, "\\[to Varvara\\] .*Your friend .*Trofim.*left");
        mark = join("Trofim");
        proxy.await(mark, "\\[to Varvara\\] .*Your friend .*Trofim.*joined");

        mark = chat("Varvara", "/f remove Trofim");
        proxy.await(mark, "\\[to Trofim\\] .*Varvara.*removed you from friends");
        // Checks every row in the table, so a friend list left over anywhere else would also fail
        // this test.
        awaitCount(0, "SELECT COUNT(*) FROM player_friend WHERE friends <> '[]'");
        proxy.await(chat("Ulyana", "/f add Varvara"), "\\[to Varvara\\] .*Ulyana.*wants to be your friend");
        mark = chat("Varvara", "/f reject Ulyana");
        proxy.await(mark, "\\[to Ulyana\\] .*Varvara.*rejected your friend request");
        // The statistic records the full command name '/friend reject' even though the player
        // typed the short alias.
        awaitCount(1, "SELECT COUNT(*) FROM statistic_feature_command WHERE command = '/friend reject'");
    }

    @Test
    void partyInviteAcceptListKickLeaveAndFollowTheLeader() {
        proxy.await(chat("Varvara", "/party add Trofim"), "\\[to Trofim\\] .*Varvara.*invites you to a party");
        proxy.await(chat("Trofim", "/party accept Varvara"), "\\[to Varvara\\] .*The party is created");
        // a player already in a party is not invited into another
        says("Ulyana", "/party add Trofim", "The player is in a party already");
        proxy.await(chat("Varvara", "/party add Ulyana"), "\\[to Ulyana\\] .*Varvara.*invites you to a party");
        proxy.await(chat("Ulyana", "/party accept Varvara"), "\\[to Trofim\\] .*Ulyana.*joined the party");
        int mark = chat("Varvara", "/party list");
        proxy.await(mark, "\\[to Varvara\\] .*Party members:");
        proxy.await(mark, " - .*Varvara.*\\[leader\\]");
        proxy.await(mark, " - .*Ulyana");

        mark = chat("Varvara", "/party remove Ulyana");
        proxy.await(mark, "\\[to Ulyana\\] .*You were kicked from the party");
        proxy.await(mark, "\\[to Trofim\\] .*Ulyana.*left the party");
        // The party is kept in Redis under "party:" plus the leader's id, as JSON that
        // Party.fromJSON reads back.
        int leader = id("Varvara");
        try (Jedis redis = proxy.redis()) {
            Set<Integer> members = Set.of(leader, id("Trofim"));
            // awaitTrue only waits and never fails, so the assertEquals after it is the real
            // check.
            awaitTrue(() -> Party.fromJSON(redis.get("party:" + leader)).getMembers().equals(members));
            assertEquals(members, Party.fromJSON(redis.get("party:" + leader)).getMembers());
            // a game server sends the party's leader somewhere: the members follow
            mark = proxy.mark();
            // The message on this channel is the target server, a colon, then the leader's id.
            redis.publish("party.send_players", "survival-1:" + leader);
            proxy.await(mark, "\\[connect Trofim\\] connected to survival-1");
            mark = chat("Trofim", "/party leave");
            proxy.await(mark, "\\[to Varvara\\] .*The party is disbanded");
            // After the kick only the leader and one member are left, so when that member leaves,
            // the party is disbanded and its Redis key is deleted.
            awaitTrue(() -> !redis.exists("party:" + leader));
        }
    }

    @Test
    void mailIsSentReadClearedAndFoundAtTheNextJoin() {
        for (String name : new String[]{"Varvara", "Ulyana", "Trofim"}) {
            // The same console line is sent once for each player, and only some console output is
            // awaited, not what it says.
            proxy.sendAndAwait("b}/'} user " + name + " add drasavel.drasavel.command.mail", "\\[console\\]");
        }
        says("Ulyana", "/mail send Nobody0 hi", "This player has never joined the server");
        int mark = chat("Ulyana", "/mail send Varvara Привет из почты");
        proxy.await(mark, "\\[to Varvara\\] .*A new letter from .*Ulyana");
        mark = chat("Varvara", "/mail read");
        // Each letter in the read output starts with the sender and an "ago" age in parentheses,
        // followed by the text on its own line.
        proxy.await(mark, "Ulyana.*\\(.* ago\\):");
        proxy.await(mark, "Привет из почты");
        says("Varvara", "/mail clear", "The mail is cleared");
        // Clearing deletes the recipient's rows from mail.
        awaitCount(0, "SELECT COUNT(*) FROM mail WHERE recipient_id = " + id("Varvara"));

        quit("Varvara");
        says("Trofim", "/mail send Varvara пока тебя не было", "The letter is sent to .*Varvara");
        // The letter was sent while the recipient was offline, so it is reported as a count at the
        // next join. The longer timeout allows for that notice to be delayed.
        proxy.await(join("Varvara"), "\\[to Varvara\\] .*You have 1 letters from .*Trofim", 30_000);
    }

    @Test
    void guildMembersAreAddedLeveledListedAndRemovedAndTheQueueRunsDonateCommands() {
        // The console answer is in Russian. A member added this way gets the moder1 permission
        // group.
        proxy.sendAndAwait("guild add Trofim", "\\[console\\] .*модер_добавлен");
        awaitCount(1, "SELECT COUNT(*) FROM player_permission_groups pg JOIN permission_groups g ON g.id = pg.group_id "
                + "WHERE g.name = 'moder1' AND pg.player_id = " + id("Trofim"));
        // The duplicate message may come in either language, so both are accepted.
        proxy.sendAndAwait("guild add Trofim", "(Already exists|Уже есть): Trofim");
        int mark = proxy.mark();
        proxy.send("guild setlevel Trofim 2");
        proxy.await(mark, "Регистрируется команда guilds"); // a change reloads the guilds and their commands
        awaitCount(1, "SELECT COUNT(*) FROM player_guilds WHERE level = 2 AND player_id = " + id("Trofim"));
        // The guild list shows each member with where the member is online.
        proxy.sendAndAwait("guilds", " - .*Trofim .*- .*(online at|в сети на)");
        proxy.sendAndAwait("guild remove Trofim", "модер_удален");
        awaitCount(0, "SELECT COUNT(*) FROM player_guilds WHERE player_id = " + id("Trofim"));

        // a purchase queued for the proxy is run by the donate service (donate.yml of the test proxy names the queue)
        new CommandQueService().addBungeeCommand("Ulyana", "/guild add Ulyana", Constants.CommandType.AT_ONCE);
        // The mark is taken only after the command is queued, so this relies on the donate service
        // picking up the queue later. The long timeout leaves room for that.
        proxy.await(proxy.mark(), "Выполняем команду: /guild add Ulyana", 40_000);
        // In commands_que, player_id holds the player's name, not the numeric id used in the other
        // tables.
        awaitCount(1, "SELECT COUNT(*) FROM commands_que WHERE player_id = 'Ulyana' AND is_completed AND complete_date IS NOT NULL");
        // A member added by the queued command starts at level 1.
        awaitCount(1, "SELECT COUNT(*) FROM player_guilds WHERE level = 1 AND player_id = " + id("Ulyana"));
    }

    @Test
    void connectionsChatTabAndKicksAreLoggedAndCountedOverJmx() throws Exception {
        int mark = chat("Ulyana", "привет всем");
        // Chat lines are logged with the player's current server in parentheses.
        proxy.await(mark, "Ulyana chat message \\(hub-1\\): привет всем");
        proxy.await(chat("Ulyana", "/say hi"), "Ulyana issued server command \\(hub-1\\): /say hi");
        // "!tab" asks for completions of the partial text. The log line lists the suggestions in
        // brackets.
        proxy.sendAndAwait("!tab Ulyana /frie", "Табулиця игроком Ulyana текста '/frie', подсказки: \\[/friend\\]");

        // an unregistered player who sends too much is kicked: the reason gets the player's name and server
        join("Kuzma");
        mark = proxy.mark();
        // Sixteen commands in a row from a player who has not registered are enough to trigger the
        // "Too many attempts" kick.
        for (int i = 0; i < 16; i++) proxy.send("!chat Kuzma /x");
        proxy.await(mark, "\\[kick Kuzma\\] .*Too many attempts");
        proxy.await(mark, "Kuzma \\| .* \\| iy auth-1");
        // The connection row records that the server closed it, a reason ending with the server
        // name, and the address from ip(), which gives the same value for the same name each time.
        awaitCount(1, "SELECT COUNT(*) FROM connections WHERE name = 'Kuzma' AND is_close_server = 1 "
                + "AND disconnect_reason LIKE '%Too many attempts%auth-1' AND ip = '" + ip("Kuzma") + "' AND server_id IS NOT NULL");

        // The Attach API starts the proxy JVM's local JMX agent and returns its connector address.
        // The VM is detached at once because only that address is needed.
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(proxy.pid()));
        JMXServiceURL url = new JMXServiceURL(vm.startLocalManagementAgent());
        vm.detach();
        try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
            MBeanServerConnection jmx = connector.getMBeanServerConnection();
            String players = proxy.sendAndAwait("!players", "\\[players\\]");
            int online = (int) jmx.getAttribute(new ObjectName("net.drasavel.jmx:type=Online"), "Online");
            // The online count in the "!players" output must equal the Online MBean attribute.
            assertTrue(players.contains(online + " online"), players + " / " + online);
            int ru = (int) jmx.getAttribute(new ObjectName("net.drasavel.jmx:type=RuPlayers"), "RuPlayers");
            int en = (int) jmx.getAttribute(new ObjectName("net.drasavel.jmx:type=EnPlayers"), "EnPlayers");
            // The language split must count at least one player and no more than the online total.
            assertTrue(ru + en > 0 && ru + en <= online, ru + " + " + en);
            assertTrue((int) jmx.getAttribute(new ObjectName("net.drasavel.jmx:type=Connections"), "QuitCount") > 0);
            // AvgPing is only read, so the test fails only if the attribute is missing or cannot
            // be read.
            jmx.getAttribute(new ObjectName("net.drasavel.jmx:type=AvgPing"), "AvgPing");
        }
    }

    @Test
    void historyGoesToThePasteServer() {
        String line = proxy.sendAndAwait("history Varvara", "Result here: ");
        // The word right after the paste server's address in the answer is the paste key. The port
        // must match the one given to PasteServer in start.
        String key = line.replaceAll(".*http://localhost:28141/(\\w+).*", "$1");
        assertTrue(paste.get(key).contains("История наказаний игрока Varvara"), line);
    }

    @Test
    void clearStatisticWorkerDropsBannedAndLongGonePlayersOnly() {
        // Three players are set up: one last online 40 days ago, one online now with a ban that
        // ends tomorrow, and one online now with no ban. Only the third should keep its
        // statistics.
        db.execute("INSERT INTO players(name, last_online) VALUES ('SoGone', NOW() - INTERVAL 40 DAY), ('SoBanned', NOW()), ('SoStays', NOW())");
        db.execute("INSERT INTO punishments(player_id, type, expires_on) SELECT id, 'ban', NOW() + INTERVAL 1 DAY FROM players WHERE name = 'SoBanned'");
        db.execute("INSERT INTO player_statistics(player_id, statistic_id, value) SELECT id, 1, 5 FROM players WHERE name IN ('SoGone', 'SoBanned', 'SoStays')");
        new ClearStatisticWorker().clearBadPlayers(); // the plugin runs it hourly (its queries name the database mserver)
        awaitCount(0, "SELECT COUNT(*) FROM player_statistics s JOIN players p ON p.id = s.player_id WHERE p.name IN ('SoGone', 'SoBanned')");
        // This is read once without waiting, because the two deletions checked above have already
        // finished.
        assertEquals(1, count("SELECT COUNT(*) FROM player_statistics s JOIN players p ON p.id = s.player_id WHERE p.name = 'SoStays'"));
    }

    @Test
    void changeableTableRecordsChanges() {
        // The history table name comes from the Changeable subclass name plus "_change_history",
        // as the queries below show.
        ChangeableTable table = new ChangeableTable(SoMarks.class, true);
        // The Change arguments end up as id_base 7, id_changer 3, old_value 'old' and new_value
        // 'new' in the history row.
        table.saveChange(new Change(7, 3, (short) 1, "old", "new"));
        table.pushChanges();
        awaitCount(1, "SELECT COUNT(*) FROM SoMarks_change_history WHERE id_base = 7 AND id_changer = 3 AND old_value = 'old' AND new_value = 'new'");

        // a batch that could not be written stays for the next push
        db.execute("RENAME TABLE SoMarks_change_history TO SoMarks_away");
        table.saveChange(new Change(8, 3, (short) 1, "old", "new"));
        table.pushChanges();
        ProxyHarness.sleep(1000); // the insert fails: no table
        db.execute("RENAME TABLE SoMarks_away TO SoMarks_change_history");
        // The batch held back from the failed push is written now. Expecting exactly one row with
        // id_base 8 shows it is written once, not dropped and not duplicated.
        table.pushChanges();
        awaitCount(1, "SELECT COUNT(*) FROM SoMarks_change_history WHERE id_base = 8");
    }

    @Test
    void statisticsLeavingTheCacheAreSavedBeforeTheyAreLoadedAgain() {
        DefaultStatisticService statistics = new DefaultStatisticService();
        // reload is called before the service is used.
        statistics.reload();
        statistics.setStatistic(9901, "so_wins", 5);
        statistics.removeCache(9901);
        statistics.addStatistic(9901, "so_wins", 1); // loaded again at once: 5 + 1
        statistics.removeCache(9901);
        // The second eviction saves the value 6, which is the stored 5 plus the 1 added after
        // reloading.
        awaitCount(1, "SELECT COUNT(*) FROM player_statistics s JOIN statistics n ON n.id = s.statistic_id "
                + "WHERE s.player_id = 9901 AND n.name = 'so_wins' AND s.value = 6");
    }

    /**
     * An empty subclass, used only for its name to pick the ChangeableTable.
     */
    private static class SoMarks extends Changeable {
    }

    // ---------------------------------------------------------------- helpers

    /** The player joins from an address of its own; returns the mark before */
    private static int join(String name) {
        // Tries three times in total. If the third attempt is also kicked, its mark is returned
        // anyway.
        for (int attempt = 0; ; attempt++) {
            int mark = proxy.mark();
            proxy.send("!join " + name + " " + ip(name));
            // Waits for either a join or a kick line for this name, then treats only a join as
            // success.
            if (proxy.await(mark, "\\[(join|kick) " + name + "\\]").contains("[join ") || attempt == 2) {
                return mark;
            }
            ProxyHarness.sleep(30_000); // EventsAuth refuses new players past ten registrations a minute
        }
    }

    private static String ip(String name) {
        return "10.7.0." + (1 + Math.floorMod(name.hashCode(), 200));
    }

    private static int quit(String name) {
        int mark = proxy.mark();
        proxy.quit(name);
        return mark;
    }

    private static int chat(String name, String text) {
        return proxy.chat(name, text);
    }

    private static String says(String name, String text, String regex) {
        // The regex is prefixed so that only lines sent to this player can match.
        return proxy.await(chat(name, text), "\\[to " + name + "\\] .*" + regex);
    }

    private static int id(String name) {
        // count reads the first column of the first row as an int, so it also works for the id
        // lookup.
        return count("SELECT id FROM players WHERE name = '" + name + "'");
    }

    private static int count(String sql) {
        // Takes column 0 of the single record fetchOne returns.
        return db.fetchOne(sql).get(0, int.class);
    }

    /** Waits up to 15 s: connections are written every 10 s */
    private static void awaitCount(int expected, String sql) {
        // Polls until the count matches or time runs out, then asserts, with the SQL as the
        // failure message.
        awaitTrue(() -> count(sql) == expected);
        assertEquals(expected, count(sql), sql);
    }

    private static void awaitTrue(java.util.function.BooleanSupplier check) {
        // At most 150 checks 100 ms apart, about 15 s. It returns without failing on timeout, so
        // callers must assert afterwards.
        for (int i = 0; i < 150 && !check.getAsBoolean(); i++) ProxyHarness.sleep(100);
    }
}
