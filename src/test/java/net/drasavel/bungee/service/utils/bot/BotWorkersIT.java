/*
 * Runs two daily bot workers directly in the test JVM against the shared proxy database, then
 * checks what they store and what they send to a local VK API server. setUp points the static SQL
 * accessor at one jOOQ context, writes a temporary bot config with that server's URL and the two
 * chat ids, and installs a BotService and its VkBot by reflection. Each test seeds rows, takes a
 * call mark on the VK server, and calls a worker's run(). It then waits for messages.send calls
 * made after the mark.
 */
package net.drasavel.bungee.service.utils.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.ProxyHarness;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.worker.BotChooseBestPlayerWorker;
import net.drasavel.bungee.service.utils.bot.worker.BotStaffResultWorker;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.SQLService;
import net.drasavel.core.api.YamlConfig;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.vk.VkApiServer;

/**
 * The bots' daily workers. In the proxy Spring runs them by cron (12:00, 18:00), which a test can't wait for, so they
 * run here, in this JVM, against the test proxy's database, posting through a VkBot to a VK API stand-in.
 */
class BotWorkersIT {
    /**
     * Peer ids written into the config; said() matches them against the peer_id parameter.
     */
    private static final long PLAYERS_CHAT = 2000000201L;
    private static final long STAFF_CHAT = 2000000202L;
    private static VkApiServer vk;
    private static BotService bots;
    private static DSLContext db;

    @BeforeAll
    static void setUp() throws Exception {
        // Called only to start the harness and its migrated database; the returned instance is not
        // kept.
        ProxyHarness.shared(); // its database, migrated by the plugin
        db = DSL.using(ProxyHarness.DB_URL, ProxyHarness.DB_USER, ProxyHarness.DB_PASSWORD);
        // All three getters return the same context, so every read and write goes to the test
        // database.
        SQL.setSqlService(new SQLService() {
            public DSLContext getJooq() {
                return db;
            }

            public DSLContext getSlaveJooq() {
                return db;
            }

            public DSLContext getModeJooq() {
                return db;
            }
        });
        vk = VkApiServer.start(0);
        File file = Files.createTempFile("bot", ".yml").toFile();
        Files.writeString(file.toPath(), "vk-api-key: worker-token\nvk-api-url: " + vk.url() + "\nvk-player-chat-id: '"
                + PLAYERS_CHAT + "'\nvk-staff-chat-id: '" + STAFF_CHAT + "'\n");
        // instance is a static field, hence the null target below; vkBot is set on this object.
        bots = new BotService();
        set("instance", null, bots);
        set("vkBot", bots, new VkBot(new YamlConfig(file)));
        // Caps the reward, which the 1..500 check below relies on.
        BotChooseBestPlayerWorker.maxRewardCoins = 500;
    }

    @Test
    void theBestPlayerOfTheDayIsPickedAmongLinkedPlayersRewardedAndAnnounced() {
        // WorkerLucky was online now and is linked through bot_users, so the worker has at least
        // one candidate.
        db.execute("INSERT INTO players(name, last_online) VALUES ('WorkerLucky', NOW())");
        db.execute("INSERT INTO bot_users(id, properties) SELECT id, '{\"vk\":62001,\"main\":1}' FROM players WHERE name = 'WorkerLucky'");

        int mark = vk.mark();
        new BotChooseBestPlayerWorker().run();
        // Waits up to 40 s for the player-chat message that contains the coin sign.
        String reward = said(mark, PLAYERS_CHAT, "⛂", 40_000);
        List<String> said = vk.callsSince(mark).stream().filter(call -> call.method().equals("messages.send"))
                .map(call -> call.param("message")).toList();
        // Seven calls are expected. The first five must each come from the matching stage array,
        // and the sixth ends with the winner's name.
        assertEquals(7, said.size(), said::toString);
        List<String[]> stages = Arrays.asList(BestConstants.stage1, BestConstants.stage2, BestConstants.stage3,
                BestConstants.stage4, BestConstants.stage5);
        for (int i = 0; i < stages.size(); i++) {
            assertTrue(Arrays.asList(stages.get(i)).contains(said.get(i)), said.get(i));
        }

        // The last word of the sixth message is the winner; for example, '... WorkerLucky' gives
        // 'WorkerLucky'.
        String name = said.get(5).substring(said.get(5).lastIndexOf(' ') + 1);
        // The amount is the number before the coin sign at the end; for example, '... 137 ⛂' gives
        // 137.
        Matcher coins = Pattern.compile("(\\d+) ⛂$").matcher(reward);
        assertTrue(coins.find(), reward);
        int amount = Integer.parseInt(coins.group(1));
        assertTrue(amount >= 1 && amount <= 500, reward);
        assertTrue(db.fetchExists(db.selectOne().from("players p").join("bot_users b").on("b.id = p.id")
                .where("p.name = ?", name)), name + " is a linked player");
        // The reward must be queued as a command for the hub server.
        assertTrue(db.fetchExists(db.selectOne().from("commands_que")
                .where("command = ? AND server_name = 'hub'", "coins add gold " + name + " " + amount)));
        assertTrue(db.fetchExists(db.selectOne().from("daily_best_users").where("name = ? AND reward = ?", name, amount)));
        assertTrue(bots.getBests().get(name).startsWith(name + " - "), bots.getBests()::toString);
    }

    @Test
    void theStaffIsToldWhatEachModeratorDidToday() {
        db.execute("INSERT INTO players(name) VALUES ('WorkerModer')");
        // banned_by ties each of these rows to WorkerModer.
        db.execute("INSERT INTO punishments_history(player_id, banned_by, type, player_ip) SELECT 1, id, 'ban', NULL FROM players WHERE name = 'WorkerModer'");
        db.execute("INSERT INTO punishments_history(player_id, banned_by, type, player_ip) SELECT 1, id, 'ban', NULL FROM players WHERE name = 'WorkerModer'");
        db.execute("INSERT INTO punishments_history(player_id, banned_by, type, player_ip) SELECT 1, id, 'mute', '10.70.0.1' FROM players WHERE name = 'WorkerModer'");
        // yesterday's does not count
        db.execute("INSERT INTO punishments_history(player_id, banned_by, type, time) SELECT 1, id, 'kick', NOW() - INTERVAL 2 DAY FROM players WHERE name = 'WorkerModer'");

        int mark = vk.mark();
        new BotStaffResultWorker().run();
        said(mark, STAFF_CHAT, "❗ Итоги дня:", 10_000);
        String line = said(mark, STAFF_CHAT, " • WorkerModer ", 10_000);
        // The mute with a player_ip is counted as ip-mute, and the kick from two days earlier is
        // left out.
        assertTrue(line.contains("| ban: 2") && line.contains("| ip-mute: 1") && !line.contains("kick"), line);
    }

    private static String said(int mark, long peer, String text, long timeout) {
        // Waits up to timeout ms for a messages.send to the given peer whose text contains text,
        // and returns that message.
        return vk.await(mark, call -> call.method().equals("messages.send") && String.valueOf(peer).equals(call.param("peer_id"))
                && call.param("message").contains(text), timeout).param("message");
    }

    private static void set(String field, Object target, Object value) throws ReflectiveOperationException {
        // target is null when the field is static.
        Field declared = BotService.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(target, value);
    }
}
