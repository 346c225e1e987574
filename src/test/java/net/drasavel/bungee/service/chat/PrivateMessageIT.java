/*
 * Tests private messages and the ignore list by typing player lines through ChatSteps and waiting
 * for the lines each player is shown. Rights are granted through database tables and a permission
 * reload. Ignore entries are checked in the ignore_list table, and rejoin shows the list survives
 * leaving. The mute test edits punishment.yml to add /tell to the commands denied while muted,
 * reloads the punishment service, and inserts a mute row that expires an hour later.
 */
package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.absent;
import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.type;
import static net.drasavel.bungee.service.chat.ChatSteps.rejoin;
import static net.drasavel.bungee.service.chat.ChatSteps.send;

import net.drasavel.ProxyHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.drasavel.core.api.YamlConfig;

import org.junit.jupiter.api.Test;

/**
 * Private messages (/tell, /reply, /socialspy) and the ignore list (/ignore) on the running plugin
 */
class PrivateMessageIT {

    @Test
    void tellReachesThePlayerAndStaffSpyingAndReplyAnswersTheLastWriter() {
        joinAll("Anfisa", "Bogdan", "Spyros");
        grant("Spyros", "drasavel.libsbungee.command.socialspy");
        // Spy mode is switched on before any message, so Spyros gets a copy of the /msg below.
        chat("Spyros", "/socialspy", "\\[to Spyros\\] Private message spy is on");

        chat("Anfisa", "/tell Anfisa me", "\\[to Anfisa\\] You can not name yourself");
        // /msg gives the same three lines as /tell: one for the sender, one for the receiver and
        // one for the spy.
        int mark = type("Anfisa", "/msg Bogdan hello Bogdan");
        ChatSteps.await(mark, "\\[to Anfisa\\] \\[Me -> Bogdan\\] hello Bogdan");
        ChatSteps.await(mark, "\\[to Bogdan\\] \\[Anfisa -> Me\\] hello Bogdan");
        ChatSteps.await(mark, "\\[to Spyros\\] \\[Anfisa -> Bogdan\\] hello Bogdan");

        chat("Bogdan", "/r hi Anfisa", "\\[to Anfisa\\] \\[Bogdan -> Me\\] hi Anfisa");
        // /r answers the last writer, and nobody has written to Spyros, who only spied.
        chat("Spyros", "/r nobody", "\\[to Spyros\\] Nobody has written to you yet");
    }

    @Test
    void ignoredSenderIsNotDeliveredAndTheListHoldsAcrossRejoin() {
        joinAll("Ignat", "Hector");
        int mark = type("Hector", "/ignore add Ignat");
        ChatSteps.await(mark, "\\[to Hector\\] Ignat is ignored now");
        ChatSteps.await(mark, "\\[to Ignat\\] Hector ignores you");
        // The stored entry is awaited here because rejoin later reads the list back.
        proxy.awaitCount(1, "SELECT COUNT(*) FROM ignore_list WHERE player_id = ? AND ignored_id = ?", proxy.id("Hector"), proxy.id("Ignat"));

        mark = type("Ignat", "/tell Hector are you there");
        ChatSteps.await(mark, "\\[to Ignat\\] \\[Me -> Hector\\] are you there");
        // The sender still sees their own line; only the ignoring receiver gets nothing within 1.5
        // s.
        absent(mark, "\\[to Hector\\].*are you there", 1500);

        rejoin("Hector");
        // After rejoin the list still holds Ignat, shown as the line - Ignat.
        chat("Hector", "/ignore list", "^- Ignat$");
        chat("Hector", "/ignore add Ignat", "\\[to Hector\\] Ignat is ignored already");
        chat("Hector", "/ignore remove Ignat", "\\[to Hector\\] Ignat is not ignored any more");
        ProxyHarness.sleep(2000); // the list changes through Redis; /tell waits 2 s between uses
        chat("Ignat", "/tell Hector back again", "\\[to Hector\\] \\[Ignat -> Me\\] back again");
        chat("Hector", "/ignore list", "\\[to Hector\\] Your ignore list is empty");
    }

    @Test
    @SuppressWarnings("unchecked")
    void mutedPlayerCanNeitherChatNorWriteWhenTellIsDenied() {
        File config = new File(proxy.dir(), "plugins/BungeeLibs/punishment.yml");
        YamlConfig punishment = new YamlConfig(config);
        // The current denied list is copied and /tell appended, so the commands already denied
        // stay denied.
        List<String> denied = new ArrayList<>((List<String>) punishment.get("deny-command-mute"));
        denied.add("/tell");
        punishment.set("deny-command-mute", denied);
        punishment.save();
        send("bservice reload punishmentService", "Модуль перезагружен");

        joinAll("Mutabor", "Zinovy");
        proxy.sql("INSERT INTO punishments(player_id, banned_by, cause, expires_on, type)"
                + " VALUES (?, 0, 'test', NOW() + INTERVAL 1 HOUR, 'mute')", proxy.id("Mutabor"));
        // The player rejoins after the mute row is written, and the test then waits 1 s before
        // chatting.
        rejoin("Mutabor");
        ProxyHarness.sleep(1000);

        // The muted player's chat still reaches the game server, but with the stopped mark.
        chat("Mutabor", "hello all", "\\[to-server hub-\\d+ Mutabor\\] hello all\\{☭+\\}");
        int mark = type("Mutabor", "/tell Zinovy let me talk");
        // With /tell denied, neither sender nor receiver sees the message within 2 s.
        absent(mark, "\\[to (Mutabor|Zinovy)\\].*let me talk", 2000);
        // The mute limits only what the muted player writes; others can still message them.
        chat("Zinovy", "/tell Mutabor you are muted", "\\[to Mutabor\\] \\[Zinovy -> Me\\] you are muted");
    }
}
