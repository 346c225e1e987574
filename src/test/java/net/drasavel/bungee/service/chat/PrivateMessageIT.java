package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.absent;
import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.type;
import static net.drasavel.bungee.service.chat.ChatSteps.rejoin;
import static net.drasavel.bungee.service.chat.ChatSteps.send;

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
        joinAll("PmAnn", "PmBen", "PmSpy");
        grant("PmSpy", "drasavel.libsbungee.command.socialspy");
        chat("PmSpy", "/socialspy", "\\[to PmSpy\\] Private message spy is on");

        chat("PmAnn", "/tell PmAnn me", "\\[to PmAnn\\] You can not name yourself");
        int mark = type("PmAnn", "/msg PmBen hello Ben");
        ChatSteps.await(mark, "\\[to PmAnn\\] \\[Me -> PmBen\\] hello Ben");
        ChatSteps.await(mark, "\\[to PmBen\\] \\[PmAnn -> Me\\] hello Ben");
        ChatSteps.await(mark, "\\[to PmSpy\\] \\[PmAnn -> PmBen\\] hello Ben");

        chat("PmBen", "/r hi Ann", "\\[to PmAnn\\] \\[PmBen -> Me\\] hi Ann");
        chat("PmSpy", "/r nobody", "\\[to PmSpy\\] Nobody has written to you yet");
    }

    @Test
    void ignoredSenderIsNotDeliveredAndTheListHoldsAcrossRejoin() {
        joinAll("IgAnn", "IgBen");
        int mark = type("IgBen", "/ignore add IgAnn");
        ChatSteps.await(mark, "\\[to IgBen\\] IgAnn is ignored now");
        ChatSteps.await(mark, "\\[to IgAnn\\] IgBen ignores you");
        proxy.awaitCount(1, "SELECT COUNT(*) FROM ignore_list WHERE player_id = ? AND ignored_id = ?", proxy.id("IgBen"), proxy.id("IgAnn"));

        mark = type("IgAnn", "/tell IgBen are you there");
        ChatSteps.await(mark, "\\[to IgAnn\\] \\[Me -> IgBen\\] are you there");
        absent(mark, "\\[to IgBen\\].*are you there", 1500);

        rejoin("IgBen");
        chat("IgBen", "/ignore list", "^- IgAnn$");
        chat("IgBen", "/ignore add IgAnn", "\\[to IgBen\\] IgAnn is ignored already");
        chat("IgBen", "/ignore remove IgAnn", "\\[to IgBen\\] IgAnn is not ignored any more");
        ChatSteps.pause(2000); // the list changes through Redis; /tell waits 2 s between uses
        chat("IgAnn", "/tell IgBen back again", "\\[to IgBen\\] \\[IgAnn -> Me\\] back again");
        chat("IgBen", "/ignore list", "\\[to IgBen\\] Your ignore list is empty");
    }

    @Test
    @SuppressWarnings("unchecked")
    void mutedPlayerCanNeitherChatNorWriteWhenTellIsDenied() {
        File config = new File(proxy.dir(), "plugins/BungeeLibs/punishment.yml");
        YamlConfig punishment = new YamlConfig(config);
        List<String> denied = new ArrayList<>((List<String>) punishment.get("deny-command-mute"));
        denied.add("/tell");
        punishment.set("deny-command-mute", denied);
        punishment.save();
        send("bservice reload punishmentService", "Модуль перезагружен");

        joinAll("MuAnn", "MuBen");
        proxy.sql("INSERT INTO punishments(player_id, banned_by, cause, expires_on, type)"
                + " VALUES (?, 0, 'test', NOW() + INTERVAL 1 HOUR, 'mute')", proxy.id("MuAnn"));
        rejoin("MuAnn");
        ChatSteps.pause(1000);

        chat("MuAnn", "hello all", "\\[to-server hub-\\d+ MuAnn\\] hello all\\{☭+\\}");
        int mark = type("MuAnn", "/tell MuBen let me talk");
        absent(mark, "\\[to Mu(Ann|Ben)\\].*let me talk", 2000);
        chat("MuBen", "/tell MuAnn you are muted", "\\[to MuAnn\\] \\[MuBen -> Me\\] you are muted");
    }
}
