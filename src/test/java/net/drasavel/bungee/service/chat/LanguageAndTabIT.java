/*
 * Checks language and tab completion through harness console commands. !settings sets a client
 * locale, !tab asks for completions, and server.status payloads on Redis tell the proxy who is
 * online on a hub. The translation test starts a local HTTP server from TranslateServer, points
 * message-translator.yml at it, and checks the English column the service writes back. That server
 * is stopped in finally, so its port is freed even when an assertion fails.
 */
package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.drasavel.ProxyHarness;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import net.drasavel.core.api.YamlConfig;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import standin.TranslateServer;

/**
 * The player's language (LocaleService, /langlist, MessageTranslatorService) and tab completion (CommandService and
 * each command's tab) on the running plugin
 */
class LanguageAndTabIT {

    @Test
    void theLanguageFollowsTheClientAndForeignTextGetsATranslateButton() {
        joinAll("Lucian", "Nikodim");
        send("!settings Lucian ru_RU", "\\[settings Lucian\\]");
        // The locale change is stored asynchronously, so the test waits on the database before
        // asking for Russian text.
        proxy.awaitCount(0, "SELECT lang FROM players WHERE name = 'Lucian'"); // Lang.RU
        chat("Lucian", "/r", "\\[to Lucian\\] /r <сообщение> - ответить на последнее личное сообщение");
        // Lucian now reads Russian, and the English message from Nikodim gets a [перевести]
        // button.
        chat("Nikodim", "/tell Lucian hello there", "\\[to Lucian\\] \\[Nikodim -> Мне\\] hello there \\[перевести\\]");

        try (Jedis jedis = proxy.redis()) {
            // The payload names hub-1 and its online players, which /langlist lists by server and
            // then by language.
            jedis.publish("server.status", "{\"serverName\":\"hub-1\",\"onlineNames\":[\"Lucian\",\"Nikodim\"]}");
        }
        int mark = proxy.mark();
        proxy.send("langlist");
        ChatSteps.await(mark, "^hub-1 \\(2\\):");
        // Nikodim kept the default language and is listed under EN with a count.
        ChatSteps.await(mark, "^- EN\\(\\d+\\): .*Nikodim");
    }

    @Test
    void messagesWithoutEnglishAreTranslatedByTheTranslationServer() throws Exception {
        HttpServer server = TranslateServer.start(18517);
        try {
            YamlConfig config = new YamlConfig(new File(proxy.dir(), "plugins/BungeeLibs/message-translator.yml"));
            // The URL uses the same port the local server was started on.
            config.set("translator-api-url", "http://localhost:18517/translate");
            config.save();
            proxy.sql("INSERT INTO messages(`key`, message) VALUES ('lc.test', 'Привет, мир')");
            send("bmessage reload", "Сообщения перезагрузили");
            send("bservice reload messageTranslatorService", "Модуль перезагружен");
            // The count is read right after the reload reply, so the test expects the English text
            // to be stored by then.
            assertEquals(1, proxy.count("SELECT COUNT(*) FROM messages WHERE `key` = 'lc.test' AND message_en = 'Privet, mir'"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void tabCompletesCommandNamesByRightAndArgumentsAsEachCommandSays() {
        joinAll("Tabitha", "Oksana");
        grant("Tabitha", "drasavel.libsbungee.command.socialspy");
        // Only Tabitha holds the socialspy right, so only her completion lists /socialspy, and
        // Oksana's line is empty.
        send("!tab Tabitha /socials", "\\[tab Tabitha\\] /socialspy$");
        send("!tab Oksana /socials", "\\[tab Oksana\\] $");

        send("!tab Tabitha /ignore ", "\\[tab Tabitha\\] add, remove, clear, list$");
        // The command's suggestions are filtered by the typed prefix: re leaves only remove.
        send("!tab Tabitha /ignore re", "\\[tab Tabitha\\] remove$");
        try (Jedis jedis = proxy.redis()) {
            jedis.publish("server.status", "{\"serverName\":\"hub-1\",\"onlineNames\":[\"Tabitha\",\"Oksana\",\"Oktavian\"]}");
        }
        // Oktavian is online only through the payload above, and the pause lets it be applied
        // before /tell completion lists him.
        ProxyHarness.sleep(300);
        send("!tab Tabitha /tell Ok", "\\[tab Tabitha\\] Oksana, Oktavian$");
        send("!tab Tabitha /bmessage ", "\\[tab Tabitha\\] $"); // a command without the right suggests nothing
    }
}
