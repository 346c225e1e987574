package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.absent;
import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.join;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.pause;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.send;
import static net.drasavel.bungee.service.chat.ChatSteps.type;

import net.drasavel.core.api.PlayerChatPacket;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Ordinary chat on the running plugin: ChatService's rules and each chat-control filter on a message that passes and
 * one that does not. A stopped message still reaches the game server, marked {☭☭☭…}, so that it can tell the player.
 */
class ChatIT {
    private static final String PASSED = "\\[to-server hub-\\d+ %s\\] %s$";
    private static final String STOPPED = "\\[to-server hub-\\d+ %s\\] %s\\{☭+\\}$";

    private static void passes(String player, String text, String sent) {
        chat(player, text, String.format(PASSED, player, sent));
        pause(1600); // ChatService: one message in 1.5 s
    }

    private static void stopped(String player, String text, String playerIsTold) {
        int mark = type(player, text);
        ChatSteps.await(mark, String.format(STOPPED, player, text));
        ChatSteps.await(mark, "\\[to " + player + "\\] " + playerIsTold);
        pause(1600);
    }

    @Test
    void capsAreLoweredWithAWarning() {
        join("CcCaps");
        passes("CcCaps", "Hello everyone here", "Hello everyone here");
        int mark = proxy.mark();
        passes("CcCaps", "HELLO EVERYONE HERE", "hello everyone here");
        ChatSteps.await(mark, "\\[to CcCaps\\] Do not write in caps");
        ChatSteps.await(mark, "Игрок CcCaps пытался капсить");
    }

    @Test
    void aRepeatedLongMessageIsStopped() {
        join("CcFlood");
        passes("CcFlood", "this is a rather long message to flood", "this is a rather long message to flood");
        stopped("CcFlood", "this is a rather long message to flood", "Do not repeat messages");
        passes("CcFlood", "wwwwwwwwwwwwwwwwwwwwwww", "wwwwwww"); // a run of one letter is cut to 7
    }

    @Test
    void addressesAndTheOtherServersNameAreStopped() {
        join("CcSpam");
        passes("CcSpam", "see you at the spawn", "see you at the spawn");
        stopped("CcSpam", "visit mysite.com now", "Advertising is not allowed");
        stopped("CcSpam", "192.168.1.20", "Advertising is not allowed");
        stopped("CcSpam", "go to mine land now", "Advertising is not allowed"); // ProtectFilter
        passes("CcSpam", "go to the land", "go to the land");
    }

    @Test
    void blacklistedSwearingIsMaskedAndChatcontrolEditsTheBlacklist() {
        join("CcSwear");
        passes("CcSwear", "ну как так", "ну как так");
        passes("CcSwear", "ну бля как так", "ну \\^_\\^ как так");

        send("chatcontrol blacklist remove бля", "\\[console\\] key:слово_удалено");
        passes("CcSwear", "ну бля опять", "ну бля опять");
        send("chatcontrol blacklist add бля", "\\[console\\] key:слово_добавлено");
        send("chatcontrol blacklist add бля", "\\[console\\] key:уже_в_черном_списке");
        send("chatcontrol whitelist add бля", "\\[console\\] key:уже_в_черном_списке");
        passes("CcSwear", "ну бля снова", "ну \\^_\\^ снова");
    }

    @Test
    void quickMessagesAreStoppedByTheDelayAndBeyondTheBurstLimit() {
        joinAll("CcDelay", "CcLimit");
        chat("CcDelay", "first", String.format(PASSED, "CcDelay", "first"));
        stopped("CcDelay", "second", "You can not write so often");

        grant("CcLimit", "drasavel.libs.chat.delay");
        int mark = proxy.mark();
        for (int i = 1; i <= 6; i++) {
            proxy.send("!chat CcLimit message number " + i);
        }
        ChatSteps.await(mark, String.format(PASSED, "CcLimit", "message number 5"));
        ChatSteps.await(mark, String.format(STOPPED, "CcLimit", "message number 6"));
        ChatSteps.await(mark, "Лимит отправки сообщений для игрока CcLimit");
    }

    @Test
    void serverChatReachesPlayersOfThatServerWhoDoNotIgnoreTheWriter() {
        joinAll("SvAnn", "SvBen", "SvCid");
        chat("SvCid", "/ignore add SvAnn", "\\[to SvCid\\] SvAnn is ignored now");
        pause(500);
        int mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            jedis.publish(PlayerChatPacket.CHANNEL,
                    new PlayerChatPacket(proxy.id("SvAnn"), "hello server", PlayerChatPacket.Direction.BUNGEE).serialize());
            ChatSteps.await(mark, "\\[to SvBen\\] SvAnn: hello server");
            ChatSteps.await(mark, "\\[to SvAnn\\] SvAnn: hello server");
            absent(mark, "\\[to SvCid\\].*hello server", 1000);

            // a command typed on the game server runs on the proxy
            jedis.publish(PlayerChatPacket.CHANNEL,
                    new PlayerChatPacket(proxy.id("SvAnn"), "/tell SvBen from the server", PlayerChatPacket.Direction.BUNGEE).serialize());
            ChatSteps.await(mark, "\\[to SvBen\\] \\[SvAnn -> Me\\] from the server");
        }
    }
}
