package net.drasavel.bungee.service.chat;

import static net.drasavel.bungee.service.chat.ChatSteps.chat;
import static net.drasavel.bungee.service.chat.ChatSteps.grant;
import static net.drasavel.bungee.service.chat.ChatSteps.joinAll;
import static net.drasavel.bungee.service.chat.ChatSteps.proxy;
import static net.drasavel.bungee.service.chat.ChatSteps.type;

import org.junit.jupiter.api.Test;

/**
 * Questions to the staff (/ask, AskService) and answers (/answer, or by mail when the player has left), and the
 * valentine commands (/kiss, /love; the profile event:valentine is on in the test proxy's drasavel.yml)
 */
class AskIT {

    @Test
    void aQuestionReachesTheStaffAndTheAnswerThePlayerOrHisMail() {
        joinAll("AkAsk", "AkMod");
        grant("AkMod", "drasavel.skyblock.moder", "drasavel.libs.command.answer", "drasavel.command.a");

        int mark = type("AkAsk", "/ask how do I play");
        ChatSteps.await(mark, "\\[to AkAsk\\] Your question is sent to the moderators");
        ChatSteps.await(mark, "\\[to AkMod\\] \\[Question\\] hub-\\d+ AkAsk: /ask list");
        int askId = proxy.count("SELECT id FROM asks WHERE player_id = ? AND text = 'how do I play'", proxy.id("AkAsk"));

        mark = type("AkMod", "/answer AkAsk just play");
        ChatSteps.await(mark, "\\[to AkAsk\\] \\[Answer\\] AkMod answered AkAsk: just play");
        ChatSteps.await(mark, "\\[to AkMod\\] \\[Answer\\] AkMod -> AkAsk: just play");

        // the player left: the answer goes to the mail
        proxy.send("!quit AkAsk");
        chat("AkMod", "/ask list", "\\[to AkMod\\] #" + askId + " AkAsk: how do I play");
        chat("AkMod", "/ask answer " + askId, "\\[to AkMod\\] Type the answer in the chat: how do I play");
        chat("AkMod", "read the wiki", "\\[to AkMod\\] The answer is mailed to the player");
        proxy.awaitCount(1, "SELECT COUNT(*) FROM mail WHERE recipient_id = ? AND text LIKE '%read the wiki%'", proxy.id("AkAsk"));
        proxy.awaitCount(0, "SELECT COUNT(*) FROM asks WHERE id = ?", askId);
    }

    @Test
    void kissAndLoveShowATitleAndLeaveMail() {
        joinAll("VaAnn", "VaBen");
        chat("VaAnn", "/kiss", "\\[to VaAnn\\] /kiss <player> - kiss a player");
        int mark = type("VaAnn", "/kiss VaBen");
        ChatSteps.await(mark, "\\[title VaBen\\] TITLE ♥ A kiss ♥");
        ChatSteps.await(mark, "\\[to VaBen\\] Somebody kissed you!");
        ChatSteps.await(mark, "\\[to VaAnn\\] Valentine sent to VaBen!");

        mark = type("VaBen", "/love VaAnn");
        ChatSteps.await(mark, "\\[title VaAnn\\] TITLE ♥ A confession ♥");
        ChatSteps.await(mark, "\\[to VaBen\\] Valentine sent to VaAnn!");
        proxy.awaitCount(1, "SELECT COUNT(*) FROM mail WHERE recipient_id = ? AND text LIKE '%kiss%'", proxy.id("VaBen"));
        proxy.awaitCount(1, "SELECT COUNT(*) FROM mail WHERE recipient_id = ? AND text LIKE '%love%'", proxy.id("VaAnn"));
    }
}
