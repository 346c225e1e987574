package net.drasavel.bungee.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.drasavel.ProxyHarness;
import net.drasavel.core.api.PlayerConnectPacket;

import org.jooq.CloseableDSLContext;
import org.jooq.Record;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import standin.MojangStandIn;

/**
 * The network as a player meets it on the proxy: lobby, server switching, the last server, find and lists, the test
 * server, minigames, MOTD and query, GeoIP and skins. Game servers are rows of `servers`; what a game server would
 * publish in Redis (its status, minigame maps, replies) the test publishes.
 */
class NetworkIT {
    private static final String PASS = "Secret77";
    private static ProxyHarness proxy;
    private static MojangStandIn mojang;

    @BeforeAll
    static void start() throws Exception {
        // the Mojang API and session server of skin.yml / mojang.yml
        mojang = new MojangStandIn(28111);
        proxy = ProxyHarness.shared();
        sql("INSERT IGNORE INTO servers(name, host) VALUES ('auth-1', 'localhost:25580'), ('hub-1', 'localhost:25581'),"
                + " ('net-game1', 'localhost:25591'), ('net-game2', 'localhost:25592'), ('net-bw1', 'localhost:25593'),"
                + " ('net-dm-switch1', 'localhost:25594'), ('net-dm-switch2', 'localhost:25595'), ('pre_release', 'localhost:25596')");
        sql("INSERT IGNORE INTO server_groups(name, server_regex) VALUES ('hub_all', '^hub.*'), ('last_server', '^net-game.*'),"
                + " ('minigame_netbw', '^net-bw.*')");
        proxy.sendAndAwait("bservice reload defaultBukkitServerService", "\\[console\\]");
        proxy.sendAndAwait("bservice reload miniGameService", "\\[console\\]");
    }

    @AfterAll
    static void stop() {
        mojang.close();
    }

    @Test
    void serverLobbyRejoinAndTheLastServerAtTheNextJoin() throws Exception {
        register("NetAlice", "192.0.2.11");
        // at a hub, /lobby opens the game server's hub selector instead
        String packet = nextMessage("player_chat", () -> chat("NetAlice", "/lobby", "issued bungee command .*/lobby"));
        assertTrue(packet.contains("/serverselector hub_all"), packet);
        says("NetAlice", "/server net-game1", "(нет прав|no permission)");
        permit("NetAlice", "drasavel.libs.command.server");
        says("NetAlice", "/server nowhere", "nowhere");
        chat("NetAlice", "/server net-game1", "\\[connect NetAlice\\] connected to net-game1");
        chat("NetAlice", "/lobby", "\\[connect NetAlice\\] connected to hub");

        says("NetAlice", "/rejoin", "(не играли|not played)");
        publish("bungee.rejoin", id("NetAlice") + "☭net-game2");
        chat("NetAlice", "/rejoin", "\\[connect NetAlice\\] connected to net-game2");

        // back at the last server (of the "last_server" group) at the next join
        proxy.sendAndAwait("!quit NetAlice", "\\[quit NetAlice\\]");
        proxy.sendAndAwait("!join NetAlice 192.0.2.11", "\\[join NetAlice\\] connected to net-game2");
    }

    @Test
    void findGglistTestserverAndConnectServers() throws Exception {
        register("NetBob", "192.0.2.12");
        proxy.sendAndAwait("!connect NetBob net-game1", "\\[connect NetBob\\] connected to net-game1");
        // the player's server reaches the network's data a moment after the switch
        for (int i = 0; !proxy.sendAndAwait("find NetBob", "\\[console\\] .*NetBob").contains("net-game1"); i++) {
            assertTrue(i < 20, "find never told net-game1");
            Thread.sleep(300);
        }

        publish("server.status", "{\"serverName\":\"net-game1\",\"onlineNames\":[\"NetBob\",\"Zed\"]}");
        int mark = proxy.mark();
        proxy.send("gglist");
        proxy.await(mark, "\\[console\\] command_list net-game1 2 NetBob§r, Zed");
        proxy.await(mark, "\\[console\\] command_list net-game2 0 §cServer offline");

        // the test server gets a new address; its players go to their fallback server
        proxy.sendAndAwait("!connect NetBob pre_release", "\\[connect NetBob\\] connected to pre_release");
        mark = proxy.mark();
        proxy.send("testserver 127.0.0.1:25650");
        proxy.await(mark, "\\[connect NetBob\\] connected to (?!pre_release)");
        proxy.await(mark, "\\[console\\] .*127.0.0.1:25650");
        proxy.sendAndAwait("testserver nowhere", "\\[console\\] .*nowhere");

        // a game server asks to move the player through two servers in turn
        mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            jedis.publish(PlayerConnectPacket.CHANNEL,
                    new PlayerConnectPacket(id("NetBob"), Arrays.asList("net-game2", "net-game1")).serialize());
        }
        proxy.await(mark, "\\[connect NetBob\\] connected to net-game2");
        proxy.await(mark, "\\[connect NetBob\\] connected to net-game1");
    }

    @Test
    void playgameQueuesTwoPlayersAndSendsThemToTheBalancedServer() throws Exception {
        register("NetCarl", "192.0.2.13");
        register("NetDina", "192.0.2.14");
        publish("server.status", "{\"serverName\":\"net-bw1\",\"onlineNames\":[]}");
        publish("game-group-listener", "{\"serverName\":\"net-bw1\",\"miniGames\":[{\"mapName\":\"m1\",\"minOnline\":1,\"maxOnline\":2}]}");
        says("NetCarl", "/playgame nosuchgame", "(недоступен|unavailable)");

        // the queue fills the map's 2 places: the game server is asked to create the game, it replies with the players
        String request = nextMessage("minigame.create_request", () -> {
            says("NetCarl", "/playgame netbw m1", "(в очереди|queued)");
            says("NetDina", "/playgame netbw", "(в очереди|queued)");
        });
        assertTrue(request.matches("\\{\"targetServer\":\"net-bw1\",\"mapName\":\"m1\",\"players\":\\[\\d+,\\d+]}"), request);

        publish("server.status", "{\"serverName\":\"net-bw1\",\"onlineNames\":[]}");
        int mark = proxy.mark();
        publish("minigame.create_reply", request);
        proxy.await(mark, "\\[connect NetCarl\\] connected to net-bw1");
        proxy.await(mark, "\\[connect NetDina\\] connected to net-bw1");
    }

    @Test
    void switchServersSendPlayersToTheModesMasterServer() {
        register("NetEve", "192.0.2.15");
        publish("switch-update", "net-dm☭net-dm-switch2");
        proxy.sendAndAwait("!connect NetEve net-dm-switch1", "\\[connect NetEve\\] connected to net-dm-switch2");
    }

    @Test
    void motdAndQueryAnswerWithTheNetworksOnlineInTheLanguageOfTheCountry() {
        publish("server.status", "{\"serverName\":\"net-game2\",\"onlineNames\":[\"A\",\"B\",\"C\"]}");
        // GeoIP: the language of the address's country (UA: ru), else the default (en)
        String ua = proxy.sendAndAwait("!ping 198.51.100.21", "\\[ping\\]");
        assertTrue(ua.matches("\\[ping\\] §f§aМайнкрафт сервер .* \\| ([3-9]|\\d\\d+)/5000 \\| drasavelBungee .* \\(754\\)"), ua);
        proxy.sendAndAwait("!ping 203.0.113.21", "\\[ping\\] §f§aMinecraft server ");
        // a client older than min-version is told the supported version, and may not join
        proxy.sendAndAwait("!ping 192.0.2.22 5", "\\[ping\\] .* \\| §4§n§l\\[1.9.4] \\(47\\)");
        proxy.sendAndAwait("!join NetOld 192.0.2.23 localhost 5", "\\[kick NetOld\\]");

        String query = proxy.sendAndAwait("!query full", "\\[query\\]");
        assertTrue(query.matches("\\[query\\] hostname=.* game_id=MINECRAFT .* numplayers=([3-9]|\\d\\d+) maxplayers=5000 .*"), query);
    }

    @Test
    void theSkinOfAnAccountComesSignedFromTheSessionServer() throws Exception {
        String id = mojang.addProfile("NetSkinny", "http://textures.minecraft.net/texture/5k1nny");
        // a licence name: choose the password instead, then register
        proxy.sendAndAwait("!join NetSkinny 192.0.2.16", "\\[join NetSkinny\\] connected");
        publish("premium.change.auth", "NetSkinny☭false");
        chat("NetSkinny", "/register " + PASS + " " + PASS, "\\[connect NetSkinny\\] connected to hub");

        Record skin = awaitRow("SELECT skins.* FROM player_skin JOIN players ON players.id = player_id"
                + " JOIN skins ON skins.name = player_skin.skin WHERE players.name = 'NetSkinny'");
        assertEquals(id, skin.get("uuid", String.class).replace("-", ""));
        String value = skin.get("value", String.class);
        assertTrue(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).contains("5k1nny"));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(mojang.getPublicKey());
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(skin.get("signature", String.class))));
    }

    // ---------------------------------------------------------------- helpers

    private static void register(String name, String ip) {
        proxy.sendAndAwait("!join " + name + " " + ip, "\\[join " + name + "\\] connected to auth");
        chat(name, "/register " + PASS + " " + PASS, "\\[connect " + name + "\\] connected to hub");
    }

    private static void says(String name, String text, String regex) {
        chat(name, text, "\\[to " + name + "\\] .*" + regex);
    }

    /** The player types a line (a command at most every 500 ms: chat.yml delay-command) */
    private static void chat(String name, String text, String regex) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        proxy.sendAndAwait("!chat " + name + " " + text, regex);
    }

    private static void permit(String name, String permission) {
        sql("INSERT IGNORE INTO permissions(name) VALUES ('" + permission + "')");
        sql("INSERT INTO player_permissions(player_id, permission_id) SELECT p.id, perm.id FROM players p, permissions perm"
                + " WHERE p.name = '" + name + "' AND perm.name = '" + permission + "'");
        proxy.sendAndAwait("bservice reload defaultPermissionService", "\\[console\\]");
    }

    private static int id(String name) {
        try (CloseableDSLContext db = proxy.db()) {
            return db.fetchOne("SELECT id FROM players WHERE name = ?", name).get(0, Integer.class);
        }
    }

    private static Record awaitRow(String select) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (CloseableDSLContext db = proxy.db()) {
                Record record = db.fetchOne(select);
                if (record != null) {
                    return record;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row: " + select);
    }

    private static void sql(String sql) {
        try (CloseableDSLContext db = proxy.db()) {
            db.execute(sql);
        }
    }

    /** Publishes as a game server would, then leaves the plugin's subscriber a moment to take it. */
    private static void publish(String channel, String message) {
        try (Jedis jedis = proxy.redis()) {
            jedis.publish(channel, message);
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first message published on the channel once {@code action} ran (subscribed before it runs). */
    private static String nextMessage(String channel, Runnable action) throws InterruptedException {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int count) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                messages.add(message);
                unsubscribe();
            }
        };
        Thread thread = new Thread(() -> {
            try (Jedis jedis = proxy.redis()) {
                jedis.subscribe(listener, channel);
            }
        });
        thread.start();
        assertTrue(subscribed.await(10, TimeUnit.SECONDS));
        action.run();
        String message = messages.poll(30, TimeUnit.SECONDS);
        if (message == null) {
            listener.unsubscribe();
            throw new AssertionError("nothing published on " + channel);
        }
        return message;
    }
}
