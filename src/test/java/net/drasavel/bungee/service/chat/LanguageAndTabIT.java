package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
        joinAll("LcAnn", "LcBen");
        send("!settings LcAnn ru_RU", "\\[settings LcAnn\\]");
        proxy.awaitCount(0, "SELECT lang FROM players WHERE name = 'LcAnn'"); // Lang.RU
        chat("LcAnn", "/r", "\\[to LcAnn\\] /r <сообщение> - ответить на последнее личное сообщение");
        chat("LcBen", "/tell LcAnn hello there", "\\[to LcAnn\\] \\[LcBen -> Мне\\] hello there \\[перевести\\]");

        try (Jedis jedis = proxy.redis()) {
            jedis.publish("server.status", "{\"serverName\":\"hub-1\",\"onlineNames\":[\"LcAnn\",\"LcBen\"]}");
        }
        int mark = proxy.mark();
        proxy.send("langlist");
        ChatSteps.await(mark, "^hub-1 \\(2\\):");
        ChatSteps.await(mark, "^- EN\\(\\d+\\): .*LcBen");
    }

    @Test
    void messagesWithoutEnglishAreTranslatedByTheTranslationServer() throws Exception {
        HttpServer server = TranslateServer.start(18517);
        try {
            YamlConfig config = new YamlConfig(new File(proxy.dir(), "plugins/BungeeLibs/message-translator.yml"));
            config.set("translator-api-url", "http://localhost:18517/translate");
            config.save();
            proxy.sql("INSERT INTO messages(`key`, message) VALUES ('lc.test', 'Привет, мир')");
            send("bmessage reload", "Сообщения перезагрузили");
            send("bservice reload messageTranslatorService", "Модуль перезагружен");
            assertEquals(1, proxy.count("SELECT COUNT(*) FROM messages WHERE `key` = 'lc.test' AND message_en = 'Privet, mir'"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void tabCompletesCommandNamesByRightAndArgumentsAsEachCommandSays() {
        joinAll("TbAnn", "TbBen");
        grant("TbAnn", "drasavel.libsbungee.command.socialspy");
        send("!tab TbAnn /socials", "\\[tab TbAnn\\] /socialspy$");
        send("!tab TbBen /socials", "\\[tab TbBen\\] $");

        send("!tab TbAnn /ignore ", "\\[tab TbAnn\\] add, remove, clear, list$");
        send("!tab TbAnn /ignore re", "\\[tab TbAnn\\] remove$");
        try (Jedis jedis = proxy.redis()) {
            jedis.publish("server.status", "{\"serverName\":\"hub-1\",\"onlineNames\":[\"TbAnn\",\"TbBen\",\"TbBob\"]}");
        }
        ChatSteps.pause(300);
        send("!tab TbAnn /tell TbB", "\\[tab TbAnn\\] TbBen, TbBob$");
        send("!tab TbAnn /bmessage ", "\\[tab TbAnn\\] $"); // a command without the right suggests nothing
    }
}
