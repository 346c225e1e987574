/*
 * Drives the running proxy through the shared ProxyHarness and checks each result by waiting for
 * output lines printed after a mark. The first test chains several steps: /alert,
 * /bbroadcastcommand, a message key inserted into the database and shown after /bmessage reload,
 * an export to a file, and a Redis subscription that must receive what /broadcastcommand
 * publishes. The second test writes a chat definition into command-chat.yml and reloads the
 * service so its command exists. It then checks delivery by the read permission and by each
 * reader's own on/off setting. Each step takes a fresh mark, so a matching line from an earlier
 * step cannot satisfy a later wait.
 */
package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.absent;
import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.type;
import static net.drasavel.bungee.service.chat.ChatSteps.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.drasavel.ProxyHarness;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.drasavel.core.api.YamlConfig;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Announcements to every player or server (/alert, /broadcastkey, /broadcastcommand, /bbroadcastcommand, /bmessage)
 * and chats bound to a command (CommandChatService) on the running plugin
 */
class BroadcastIT {

    @Test
    void announcementsReachEveryPlayerAndCommandsEveryServer() throws Exception {
        joinAll("Barnaby", "Vitaly");
        // The mark is the output position before the command, and the waits below search only
        // later lines, so both players' lines must come from this alert.
        int mark = proxy.mark();
        proxy.send("alert &cServer restart soon");
        // The expected line has no &c, and ChatSteps strips § pairs before matching, so any colour
        // prefix stays out of the compared text.
        ChatSteps.await(mark, "\\[to Barnaby\\] \\[Notice\\] Server restart soon");
        ChatSteps.await(mark, "\\[to Vitaly\\] \\[Notice\\] Server restart soon");

        mark = proxy.mark();
        proxy.send("bbroadcastcommand /alert through every proxy");
        // Only one player's line is awaited here: the command relayed by /bbroadcastcommand must
        // come back as an alert in the same [Notice] form.
        ChatSteps.await(mark, "\\[to Vitaly\\] \\[Notice\\] through every proxy");

        // a message added to the base is shown after /bmessage reload
        proxy.sql("INSERT INTO messages(`key`, message) VALUES ('bc.test', 'Событие {what}!')");
        // The reload sits between the INSERT and /broadcastkey, so the key shown below is the one
        // just written to the table.
        send("bmessage reload", "Сообщения перезагрузили");
        mark = proxy.mark();
        // The pair {what} большой_турнир fills the placeholder, and the expected line shows the
        // underscore turned into a space: Событие {what}! becomes Событие большой турнир!.
        proxy.send("broadcastkey bc.test {what} большой_турнир");
        ChatSteps.await(mark, "\\[to Barnaby\\] Событие большой турнир!");
        ChatSteps.await(mark, "\\[to Vitaly\\] Событие большой турнир!");
        send("bmessage export", "Успешно, сохранено в файл");
        // The success reply alone is not trusted; the export file must also exist under the plugin
        // folder of the proxy directory.
        assertTrue(new File(proxy.dir(), "plugins/BungeeLibs/message_export.yml").isFile());

        // the game servers take the command from Redis
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Each payload published on the subscribed channel is queued, so the test thread can wait
        // for it with a timeout.
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                received.add(message);
            }
        };
        // subscribe blocks until unsubscribe, so it runs on its own thread, and the try block
        // closes the connection when the subscription ends.
        Thread thread = new Thread(() -> {
            try (Jedis jedis = proxy.redis()) {
                jedis.subscribe(listener, "broadcastcommand");
            }
        });
        thread.start();
        // Redis pub/sub keeps nothing for late subscribers, so the pause lets the subscription
        // register before the command is published.
        ProxyHarness.sleep(500);
        send("broadcastcommand /say hello servers", "\\[console\\] key:команды.выполняются");
        // The payload is the command without its leading slash; poll returns null after 10 s, and
        // the assertion then fails.
        assertEquals("say hello servers", received.poll(10, TimeUnit.SECONDS));
        listener.unsubscribe();
    }

    @Test
    void aCommandChatCarriesMessagesToItsReadersWhoHaveItOn() {
        File file = new File(proxy.dir(), "plugins/BungeeLibs/command-chat.yml");
        // Read and write use the same permission, so any player granted it can both post and read.
        YamlConfig config = new YamlConfig(file);
        config.set("chats.team.command-name", "team");
        config.set("chats.team.command-aliases", List.of("tm"));
        config.set("chats.team.display-name-message", "Team");
        config.set("chats.team.permission-read", "drasavel.chat.team");
        config.set("chats.team.permission-write", "drasavel.chat.team");
        config.set("chats.team.format-message", "[{chat.name}] {player}: {message}");
        config.set("chats.team.colored", true);
        config.save();
        // The reply confirms the team command is registered before anyone types it.
        send("bservice reload commandChatService", "Регистрируется команда team");

        joinAll("Commodus", "Wanda", "Xenia");
        grant("Commodus", "drasavel.chat.team");
        grant("Wanda", "drasavel.chat.team");

        // /tm is the alias from command-aliases; type returns the mark taken before the command.
        int mark = type("Commodus", "/tm &ahi team");
        ChatSteps.await(mark, "\\[to Commodus\\] \\[Team\\] Commodus: hi team");
        ChatSteps.await(mark, "\\[to Wanda\\] \\[Team\\] Commodus: hi team");
        // Xenia lacks drasavel.chat.team, so within 1 s no line to her may carry the message.
        absent(mark, "\\[to Xenia\\].*hi team", 1000);
        // The lines are read raw here, without colour stripping, so §ahi team shows that colored:
        // true turned &a into a colour code.
        assertTrue(proxy.linesSince(mark).stream().anyMatch(line -> line.startsWith("[to Wanda]") && line.contains("§ahi team")));
        chat("Xenia", "/team let me in", "\\[to Xenia\\] You have no permission for this");

        // Turning the chat off is per reader; the query below polls until the stored enable flag
        // reads 0, so the next message cannot race that write.
        chat("Wanda", "/team off", "\\[to Wanda\\] .*Чат Team .*выключен");
        proxy.awaitCount(0, "SELECT s.enable FROM player_chat_settings s JOIN chat_settings c ON c.id = s.setting_id"
                + " WHERE c.name = 'view_chat_team' AND s.player_id = ?", proxy.id("Wanda"));
        mark = type("Commodus", "/team second");
        ChatSteps.await(mark, "\\[to Commodus\\] \\[Team\\] Commodus: second");
        // Commodus still sees his own message, while Wanda gets nothing within 1 s.
        absent(mark, "\\[to Wanda\\].*second", 1000);
    }
}
