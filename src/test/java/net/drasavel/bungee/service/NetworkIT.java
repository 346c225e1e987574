package net.drasavel.bungee.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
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
import standin.StandIns;

/**
 * The network as a player meets it on the proxy: lobby, server switching, the last server, find and lists, the test
 * server, minigames, MOTD and query, GeoIP and skins. Game servers are rows of `servers`; what a game server would
 * publish in Redis (its status, minigame maps, replies) the test publishes.
 */
class NetworkIT {
    // player names share no 3-letter start or 4-letter end: many such joins in a minute are taken for a bot attack
    private static ProxyHarness proxy;
    private static MojangStandIn mojang;

    @BeforeAll
    static void start() throws Exception {
        // the Mojang API and session server of skin.yml / mojang.yml, with the accounts of the start
        mojang = new MojangStandIn(28111);
        mojang.addProfiles(Paths.get(StandIns.MOJANG_ACCOUNTS));
        proxy = ProxyHarness.shared();
        // the auth-1 and hub-1 servers (hub_all) come with the schema
        proxy.sql("INSERT IGNORE INTO servers(name, host) VALUES ('net-game1', 'localhost:25591'), ('net-game2', 'localhost:25592'),"
                + " ('net-bw1', 'localhost:25593'), ('net-dm-switch1', 'localhost:25594'), ('net-dm-switch2', 'localhost:25595'),"
                + " ('pre_release', 'localhost:25596')");
        // INSERT IGNORE lets the rows meet a database where they already exist; "last_server"
        // makes the net-game servers the ones remembered as a player's last server
        proxy.sql("INSERT IGNORE INTO server_groups(name, server_regex) VALUES ('last_server', '^net-game.*'), ('minigame_netbw', '^net-bw.*')");
        // the services read servers and groups only on reload, so they are reloaded after the
        // inserts; waiting for the console answer holds the test until the reload is done
        proxy.sendAndAwait("bservice reload defaultBukkitServerService", "\\[console\\]");
        proxy.sendAndAwait("bservice reload miniGameService", "\\[console\\]");
    }

    @AfterAll
    static void stop() {
        mojang.close();
    }

    @Test
    void serverLobbyRejoinAndTheLastServerAtTheNextJoin() throws Exception {
        proxy.register("Avrora", "192.0.2.11");
        // at a hub, /lobby opens the game server's hub selector instead
        String packet = nextMessage("player_chat", () -> chat("Avrora", "/lobby", "issued bungee command .*/lobby"));
        // the packet is what the proxy publishes for a game server to run, so the player is not
        // moved
        assertTrue(packet.contains("/serverselector hub_all"), packet);
        // the player has no permission yet; permit grants it and reloads the permission service
        says("Avrora", "/server net-game1", "(нет прав|no permission)");
        permit("Avrora", "drasavel.libs.command.server");
        says("Avrora", "/server nowhere", "nowhere");
        chat("Avrora", "/server net-game1", "\\[connect Avrora\\] connected to net-game1");
        chat("Avrora", "/lobby", "\\[connect Avrora\\] connected to hub");

        // nothing has been published on bungee.rejoin for the player yet, so there is nothing to
        // return to
        says("Avrora", "/rejoin", "(не играли|not played)");
        publish("bungee.rejoin", proxy.id("Avrora") + "☭net-game2");
        chat("Avrora", "/rejoin", "\\[connect Avrora\\] connected to net-game2");

        // back at the last server (of the "last_server" group) at the next join
        proxy.quit("Avrora");
        // net-game2, the last server, matches the "last_server" group; the hub does not, so the
        // join goes back to net-game2
        proxy.sendAndAwait("!join Avrora 192.0.2.11", "\\[join Avrora\\] connected to net-game2");
    }

    @Test
    void findGglistTestserverAndConnectServers() throws Exception {
        proxy.register("Borislav", "192.0.2.12");
        proxy.sendAndAwait("!connect Borislav net-game1", "\\[connect Borislav\\] connected to net-game1");
        // the player's server reaches the network's data a moment after the switch
        for (int i = 0; !proxy.sendAndAwait("find Borislav", "\\[console\\] .*Borislav").contains("net-game1"); i++) {
            assertTrue(i < 20, "find never told net-game1");
            ProxyHarness.sleep(300);
        }

        // Zed is on no proxy: gglist lists what the servers publish; net-game2 published no
        // status, so it shows as offline
        publish("server.status", "{\"serverName\":\"net-game1\",\"onlineNames\":[\"Borislav\",\"Zed\"]}");
        int mark = proxy.mark();
        proxy.send("gglist");
        proxy.await(mark, "\\[console\\] command_list net-game1 2 Borislav§r, Zed");
        proxy.await(mark, "\\[console\\] command_list net-game2 0 §cServer offline");

        // the test server gets a new address; its players go to their fallback server
        proxy.sendAndAwait("!connect Borislav pre_release", "\\[connect Borislav\\] connected to pre_release");
        mark = proxy.mark();
        proxy.send("testserver 127.0.0.1:25650");
        // the lookahead accepts any server but pre_release, since the fallback server is not fixed
        // here
        proxy.await(mark, "\\[connect Borislav\\] connected to (?!pre_release)");
        proxy.await(mark, "\\[console\\] .*127.0.0.1:25650");
        proxy.sendAndAwait("testserver nowhere", "\\[console\\] .*nowhere");

        // a game server asks to move the player through two servers in turn
        mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            // the list gives the order of the moves, and the two awaits check it in that order
            jedis.publish(PlayerConnectPacket.CHANNEL,
                    new PlayerConnectPacket(proxy.id("Borislav"), Arrays.asList("net-game2", "net-game1")).serialize());
        }
        proxy.await(mark, "\\[connect Borislav\\] connected to net-game2");
        proxy.await(mark, "\\[connect Borislav\\] connected to net-game1");
    }

    @Test
    void playgameQueuesTwoPlayersAndSendsThemToTheBalancedServer() throws Exception {
        proxy.register("Karlito", "192.0.2.13");
        proxy.register("Dinochka", "192.0.2.14");
        // net-bw1 is published as online before its maps, so the queue has a server to send to
        publish("server.status", "{\"serverName\":\"net-bw1\",\"onlineNames\":[]}");
        publish("game-group-listener", "{\"serverName\":\"net-bw1\",\"miniGames\":[{\"mapName\":\"m1\",\"minOnline\":1,\"maxOnline\":2}]}");
        says("Karlito", "/playgame nosuchgame", "(недоступен|unavailable)");

        // the queue fills the map's 2 places: the game server is asked to create the game, it replies with the players
        String request = nextMessage("minigame.create_request", () -> {
            says("Karlito", "/playgame netbw m1", "(в очереди|queued)");
            says("Dinochka", "/playgame netbw", "(в очереди|queued)");
        });
        // the two numbers are the ids of the queued players
        assertTrue(request.matches("\\{\"targetServer\":\"net-bw1\",\"mapName\":\"m1\",\"players\":\\[\\d+,\\d+]}"), request);

        publish("server.status", "{\"serverName\":\"net-bw1\",\"onlineNames\":[]}");
        int mark = proxy.mark();
        // the reply sends back the request it answers, with the same server, map and players
        publish("minigame.create_reply", request);
        proxy.await(mark, "\\[connect Karlito\\] connected to net-bw1");
        proxy.await(mark, "\\[connect Dinochka\\] connected to net-bw1");
    }

    @Test
    void switchServersSendPlayersToTheModesMasterServer() {
        proxy.register("Evangelina", "192.0.2.15");
        // net-dm-switch2 is published as the master of mode net-dm, so a player sent to the other
        // switch server lands there
        publish("switch-update", "net-dm☭net-dm-switch2");
        proxy.sendAndAwait("!connect Evangelina net-dm-switch1", "\\[connect Evangelina\\] connected to net-dm-switch2");
    }

    @Test
    void motdAndQueryAnswerWithTheNetworksOnlineInTheLanguageOfTheCountry() {
        // three names on net-game2 make the network's online at least 3; players of other tests
        // can add to it, hence "3 or more" in the patterns below
        publish("server.status", "{\"serverName\":\"net-game2\",\"onlineNames\":[\"A\",\"B\",\"C\"]}");
        // GeoIP: the language of the address's country (UA: ru), else the default (en)
        String ua = proxy.sendAndAwait("!ping 198.51.100.21", "\\[ping\\]");
        assertTrue(ua.matches("\\[ping\\] §f§aМайнкрафт сервер .* \\| ([3-9]|\\d\\d+)/5000 \\| drasavelBungee .* \\(754\\)"), ua);
        proxy.sendAndAwait("!ping 203.0.113.21", "\\[ping\\] §f§aMinecraft server ");
        // a client older than min-version is told the supported version, and may not join
        proxy.sendAndAwait("!ping 192.0.2.22 5", "\\[ping\\] .* \\| §4§n§l\\[1.9.4] \\(47\\)");
        proxy.sendAndAwait("!join Oldtimer 192.0.2.23 localhost 5", "\\[kick Oldtimer\\]");

        String query = proxy.sendAndAwait("!query full", "\\[query\\]");
        assertTrue(query.matches("\\[query\\] hostname=.* game_id=MINECRAFT .* numplayers=([3-9]|\\d\\d+) maxplayers=5000 .*"), query);
    }

    @Test
    void theSkinOfAnAccountComesSignedFromTheSessionServer() throws Exception {
        // a licence name of the start's Mojang accounts: choose the password instead, then register
        proxy.sendAndAwait("!join Skinwalker 192.0.2.16", "\\[join Skinwalker\\] connected");
        // the account is switched off premium auth, so the player is held on auth until it
        // registers with a password
        publish("premium.change.auth", "Skinwalker☭false");
        chat("Skinwalker", "/register " + ProxyHarness.PASSWORD + " " + ProxyHarness.PASSWORD, "\\[connect Skinwalker\\] connected to hub");

        // the skin is stored some time after the join, so the row is polled for
        Record skin = awaitRow("SELECT skins.* FROM player_skin JOIN players ON players.id = player_id"
                + " JOIN skins ON skins.name = player_skin.skin WHERE players.name = 'Skinwalker'");
        String value = skin.get("value", String.class);
        String textures = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        // the textures JSON holds the profile id without dashes
        assertTrue(textures.contains("\"profileId\":\"" + skin.get("uuid", String.class).replace("-", "") + "\""), textures);
        assertTrue(textures.contains("5k1nny"), textures);
        // the value is checked against the signature with the key of the Mojang server started
        // above: the value reached the database as it was signed
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(mojang.getPublicKey());
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(skin.get("signature", String.class))));
    }

    // ---------------------------------------------------------------- helpers

    /** The player types a line and is answered with a text matching the regular expression */
    private static void says(String name, String text, String regex) {
        chat(name, text, "\\[to " + name + "\\] .*" + regex);
    }

    private static void chat(String name, String text, String regex) {
        proxy.await(proxy.chat(name, text), regex);
    }

    private static void permit(String name, String permission) {
        proxy.sql("INSERT IGNORE INTO permissions(name) VALUES (?)", permission);
        proxy.sql("INSERT INTO player_permissions(player_id, permission_id) SELECT ?, id FROM permissions WHERE name = ?",
                proxy.id(name), permission);
        proxy.sendAndAwait("bservice reload defaultPermissionService", "\\[console\\]");
    }

    private static Record awaitRow(String select) {
        // up to 100 tries 100 ms apart, about 10 s; each try takes and closes its own context
        for (int i = 0; i < 100; i++) {
            try (CloseableDSLContext db = proxy.db()) {
                Record record = db.fetchOne(select);
                if (record != null) {
                    return record;
                }
            }
            ProxyHarness.sleep(100);
        }
        throw new AssertionError("no row: " + select);
    }

    /** Publishes as a game server would, then leaves the plugin's subscriber a moment to take it. */
    private static void publish(String channel, String message) {
        try (Jedis jedis = proxy.redis()) {
            jedis.publish(channel, message);
        }
        // Redis keeps nothing for later, and publish does not wait for the plugin to act; the
        // pause lets it take the message before the next step
        ProxyHarness.sleep(300);
    }

    /** The first message published on the channel once {@code action} ran (subscribed before it runs). */
    private static String nextMessage(String channel, Runnable action) throws InterruptedException {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // the action runs only once the subscription is live, otherwise a message published at
        // once would be missed
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int count) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                messages.add(message);
                // the first message ends the subscription, so subscribe returns and the thread
                // closes its connection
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
            // without it the thread would stay subscribed after the timeout
            listener.unsubscribe();
            throw new AssertionError("nothing published on " + channel);
        }
        return message;
    }
}
