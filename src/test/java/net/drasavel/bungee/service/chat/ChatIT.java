/*
 * Sends player lines through ChatSteps and checks, for each filter, the line forwarded to the game
 * server. PASSED is the form for a message let through, possibly rewritten, and STOPPED the form
 * for one marked at its end. The tests also check what the player and the console are told. Each
 * passing or stopped step sleeps 1.6 s afterwards because ChatService lets one message through per
 * 1.5 s, and back-to-back steps would otherwise trip the delay filter. The last test publishes a
 * PlayerChatPacket to Redis directly, as a game server does, to check server chat and the ignore
 * list.
 */
package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.absent;
import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.join;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.send;
import static net.drasavel.bungee.service.chat.ChatSteps.text;
import static net.drasavel.bungee.service.chat.ChatSteps.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.drasavel.ProxyHarness;
import net.drasavel.core.api.PlayerChatPacket;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Ordinary chat on the running plugin: ChatService's rules and each chat-control filter on a message that passes and
 * one that does not. A stopped message still reaches the game server, marked {☭☭☭…}, so that it can tell the player.
 */
class ChatIT {
    /**
     * The two %s take the player and the expected text; hub-\d+ accepts any hub number, and $
     * anchors the end so a trailing mark cannot match.
     */
    private static final String PASSED = "\\[to-server hub-\\d+ %s\\] %s$";
    /**
     * Same as PASSED, but the text must be followed by braces holding one or more ☭ characters.
     */
    private static final String STOPPED = "\\[to-server hub-\\d+ %s\\] %s\\{☭+\\}$";

    private static void passes(String player, String text, String sent) {
        // sent is a regex for the forwarded form, which can differ from what was typed, for
        // example lowered caps or a masked word.
        chat(player, text, String.format(PASSED, player, sent));
        ProxyHarness.sleep(1600); // ChatService: one message in 1.5 s
    }

    private static void stopped(String player, String text, String playerIsTold) {
        // The mark is taken before typing, so both the forwarded stopped line and the notice to
        // the player must come after it.
        int mark = type(player, text);
        // text enters the regex as typed, so its dots, as in mysite.com, match any character.
        ChatSteps.await(mark, String.format(STOPPED, player, text));
        ChatSteps.await(mark, "\\[to " + player + "\\] " + playerIsTold);
        ProxyHarness.sleep(1600);
    }

    @Test
    void capsAreLoweredWithAWarning() {
        join("Capitan");
        passes("Capitan", "Hello everyone here", "Hello everyone here");
        int mark = proxy.mark();
        // The all-caps message is forwarded lowered, while the mixed-case one above passes
        // unchanged.
        passes("Capitan", "HELLO EVERYONE HERE", "hello everyone here");
        ChatSteps.await(mark, "\\[to Capitan\\] Do not write in caps");
        ChatSteps.await(mark, "Игрок Capitan пытался капсить");
    }

    @Test
    void aRepeatedLongMessageIsStopped() {
        join("Flavius");
        passes("Flavius", "this is a rather long message to flood", "this is a rather long message to flood");
        // The same long message sent again right away is stopped.
        stopped("Flavius", "this is a rather long message to flood", "Do not repeat messages");
        passes("Flavius", "wwwwwwwwwwwwwwwwwwwwwww", "wwwwwww"); // a run of one letter is cut to 7
    }

    @Test
    void addressesAndTheOtherServersNameAreStopped() {
        join("Spamalot");
        passes("Spamalot", "see you at the spawn", "see you at the spawn");
        // The slash and the colon in this text must not count as an address.
        passes("Spamalot", "да/нет: решай сам", "да/нет: решай сам");
        stopped("Spamalot", "visit mysite.com now", "Advertising is not allowed");
        // A bare address and one inside a sentence are both stopped.
        stopped("Spamalot", "192.168.1.20", "Advertising is not allowed");
        stopped("Spamalot", "join 192.168.1.20 now", "Advertising is not allowed");
        stopped("Spamalot", "go to mine land now", "Advertising is not allowed"); // ProtectFilter
        // The same sentence shape with a different word before land passes.
        passes("Spamalot", "go to the land", "go to the land");
    }

    @Test
    void blacklistedSwearingIsMaskedAndChatcontrolEditsTheBlacklist() {
        join("Swearengen");
        passes("Swearengen", "ну как так", "ну как так");
        // Each blacklisted word is replaced in place by ^_^ while the rest is kept; the carets are
        // escaped in the regex.
        passes("Swearengen", "ну бля как так", "ну \\^_\\^ как так");
        passes("Swearengen", "ебать бля ок", "\\^_\\^ \\^_\\^ ок");

        // Console replies appear as key: plus a message key, so the test matches keys instead of
        // translated text.
        send("chatcontrol blacklist remove бля", "\\[console\\] key:слово_удалено");
        passes("Swearengen", "ну бля опять", "ну бля опять");
        send("chatcontrol blacklist add бля", "\\[console\\] key:слово_добавлено");
        // A second add of a word already in the blacklist is refused, and so is whitelisting it:
        // both give уже_в_черном_списке.
        send("chatcontrol blacklist add бля", "\\[console\\] key:уже_в_черном_списке");
        send("chatcontrol whitelist add бля", "\\[console\\] key:уже_в_черном_списке");
        passes("Swearengen", "ну бля снова", "ну \\^_\\^ снова");
    }

    @Test
    void quickMessagesAreStoppedByTheDelayAndBeyondTheBurstLimit() {
        joinAll("Delaney", "Limbo");
        // chat is used here without the 1.6 s pause, so the next message falls inside the delay
        // and is stopped.
        chat("Delaney", "first", String.format(PASSED, "Delaney", "first"));
        stopped("Delaney", "second", "You can not write so often");

        // With this right, six messages sent without pauses pass up to the fifth, and the sixth is
        // stopped by the burst limit with a console note.
        grant("Limbo", "drasavel.libs.chat.delay");
        int mark = proxy.mark();
        for (int i = 1; i <= 6; i++) {
            proxy.send("!chat Limbo message number " + i);
        }
        ChatSteps.await(mark, String.format(PASSED, "Limbo", "message number 5"));
        ChatSteps.await(mark, String.format(STOPPED, "Limbo", "message number 6"));
        ChatSteps.await(mark, "Лимит отправки сообщений для игрока Limbo");
    }

    @Test
    void serverChatReachesPlayersOfThatServerWhoDoNotIgnoreTheWriter() {
        joinAll("Servius", "Tamara", "Ustinya");
        chat("Ustinya", "/ignore add Servius", "\\[to Ustinya\\] Servius is ignored now");
        send("bservice reload chatService", "Модуль перезагружен"); // a reload does not subscribe to the chat again
        // Gives the reloaded service a moment before the packet is published.
        ProxyHarness.sleep(500);
        int mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            // Publishes with Direction.BUNGEE, as a game server does when a player chats there.
            jedis.publish(PlayerChatPacket.CHANNEL,
                    new PlayerChatPacket(proxy.id("Servius"), "hello server", PlayerChatPacket.Direction.BUNGEE).serialize());
            ChatSteps.await(mark, "\\[to Tamara\\] Servius: hello server");
            ChatSteps.await(mark, "\\[to Servius\\] Servius: hello server");
            absent(mark, "\\[to Ustinya\\].*hello server", 1000);
            // Exactly one copy must reach Tamara; a duplicate line would mean the chat is handled
            // twice.
            assertEquals(1, text(mark).stream().filter(line -> line.startsWith("[to Tamara] Servius: hello server")).count());

            // a command typed on the game server runs on the proxy
            jedis.publish(PlayerChatPacket.CHANNEL,
                    new PlayerChatPacket(proxy.id("Servius"), "/tell Tamara from the server", PlayerChatPacket.Direction.BUNGEE).serialize());
            // A text starting with / is run as a command on the proxy, so /tell delivers a private
            // message to Tamara.
            ChatSteps.await(mark, "\\[to Tamara\\] \\[Servius -> Me\\] from the server");
        }
    }
}
