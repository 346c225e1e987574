/*
 * Joins a player and a staff member, grants the staff member the needed permissions and checks the
 * chat lines each one sees. The question flow runs ask, answer, then a second answer after the
 * player quits, which must reach the mail table and delete the question. The valentine flow checks
 * the titles, notices and mail of /kiss and /love.
 */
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
        joinAll("Askold", "Modest");
        // Without these permissions the moderator would not see the question or be able to answer.
        grant("Modest", "drasavel.skyblock.moder", "drasavel.libs.command.answer", "drasavel.command.a");

        int mark = type("Askold", "/ask how do I play");
        ChatSteps.await(mark, "\\[to Askold\\] Your question is sent to the moderators");
        // The moderator is shown the asking player's hub and a hint to /ask list rather than the
        // text itself.
        ChatSteps.await(mark, "\\[to Modest\\] \\[Question\\] hub-\\d+ Askold: /ask list");
        // The question's id is read back to address it in /ask list and /ask answer.
        int askId = proxy.count("SELECT id FROM asks WHERE player_id = ? AND text = 'how do I play'", proxy.id("Askold"));

        mark = type("Modest", "/answer Askold just play");
        ChatSteps.await(mark, "\\[to Askold\\] \\[Answer\\] Modest answered Askold: just play");
        ChatSteps.await(mark, "\\[to Modest\\] \\[Answer\\] Modest -> Askold: just play");

        // the player left: the answer goes to the mail
        proxy.send("!quit Askold");
        // The unanswered question is listed with its id.
        chat("Modest", "/ask list", "\\[to Modest\\] #" + askId + " Askold: how do I play");
        // After /ask answer, the moderator's next chat line is taken as the answer.
        chat("Modest", "/ask answer " + askId, "\\[to Modest\\] Type the answer in the chat: how do I play");
        chat("Modest", "read the wiki", "\\[to Modest\\] The answer is mailed to the player");
        proxy.awaitCount(1, "SELECT COUNT(*) FROM mail WHERE recipient_id = ? AND text LIKE '%read the wiki%'", proxy.id("Askold"));
        // Once answered, the question row is deleted.
        proxy.awaitCount(0, "SELECT COUNT(*) FROM asks WHERE id = ?", askId);
    }

    @Test
    void kissAndLoveShowATitleAndLeaveMail() {
        joinAll("Valentin", "Yaroslava");
        // Without a target /kiss only prints its usage.
        chat("Valentin", "/kiss", "\\[to Valentin\\] /kiss <player> - kiss a player");
        int mark = type("Valentin", "/kiss Yaroslava");
        ChatSteps.await(mark, "\\[title Yaroslava\\] TITLE ♥ A kiss ♥");
        ChatSteps.await(mark, "\\[to Yaroslava\\] Somebody kissed you!");
        ChatSteps.await(mark, "\\[to Valentin\\] Valentine sent to Yaroslava!");

        mark = type("Yaroslava", "/love Valentin");
        ChatSteps.await(mark, "\\[title Valentin\\] TITLE ♥ A confession ♥");
        ChatSteps.await(mark, "\\[to Yaroslava\\] Valentine sent to Valentin!");
        // Each valentine also leaves a letter for its recipient, matched by the command's word in
        // the text.
        proxy.awaitCount(1, "SELECT COUNT(*) FROM mail WHERE recipient_id = ? AND text LIKE '%kiss%'", proxy.id("Yaroslava"));
        proxy.awaitCount(1, "SELECT COUNT(*) FROM mail WHERE recipient_id = ? AND text LIKE '%love%'", proxy.id("Valentin"));
    }
}
