/*
 * Runs the ask command. Any player's text goes to AskService as a question, while holders of the
 * moderator permission can also list open questions in their language or pick one to answer.
 * Listing and loading a question run on AsyncScheduler. Picking one stores an Ask, with the
 * moderator set, in session metadata under AskService.askMetadata.
 */
package net.drasavel.bungee.service.staff.ask;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;

/**
 * /ask <текст> - задать вопрос модераторам.<br>
 * Модераторам: /ask list - вопросы на их языке, /ask answer <id> - следующее сообщение в чат станет ответом (уходит игроку на почту).
 */
public class AskCommand extends BungeeCommand {
    private static final String MODER_PERMISSION = "drasavel.skyblock.moder";
    private final AskService askService;

    public AskCommand(AskService askService) {
        super("ask", null, "вопрос", "helpop");
        this.askService = askService;
    }

    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        // Only moderators get subcommand completions, and only for the first argument.
        if (event.size() == 1 && event.getSender().hasPermission(MODER_PERMISSION)) {
            return Arrays.asList("list", "answer");
        }
        return Collections.emptyList();
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        Session session = event.getSession();
        if (event.size() == 0) {
            session.sendTranslation("command.help.bungee.ask");
            return;
        }

        // For a moderator, a first argument other than list or answer falls through and is sent as
        // a question, as is any text from a player without the permission.
        if (session.hasPermission(MODER_PERMISSION)) {
            if (event.has(0, "list")) {
                AsyncScheduler.run(() -> {
                    // Questions are filtered by the moderator's language and ordered by id. The
                    // LEFT JOIN keeps questions whose player row is missing, with a null name.
                    Result<Record> asks = SQL.getJooq().fetch("SELECT a.`id`, a.`text`, p.`name` FROM `asks` a LEFT JOIN `players` p ON p.`id` = a.`player_id` WHERE a.`lang` = ? ORDER BY a.`id`",
                            session.getLang().getName());
                    session.sendTranslation("вопросы.список", "%size%", String.valueOf(asks.size()));
                    for (Record record : asks) {
                        session.getPlayer().sendMessage("§e#" + record.get("id", int.class) + " §f" + record.get("name", String.class) + "§7: " + record.get("text", String.class));
                    }
                });
                return;
            }
            if (event.has(0, "answer")) {
                event.requireSize(2);
                // The id is parsed before scheduling, so parsing happens on the command's own
                // thread.
                int id = event.parseInt(event.arg(1));
                AsyncScheduler.run(() -> {
                    Record record = SQL.getJooq().fetchOne("SELECT * FROM `asks` WHERE `id`=?", id);
                    if (record == null) {
                        event.sendValueNotFound(String.valueOf(id));
                        return;
                    }
                    // server_id may be null, and then the Ask carries no server.
                    Integer serverId = record.get("server_id", Integer.class);
                    Ask ask = new Ask(id, record.get("player_id", int.class),
                            serverId == null ? null : askService.getServerService().getServer(serverId),
                            record.get("text", String.class), record.get("date", Timestamp.class));
                    ask.setModer(session);
                    session.setMetadata(AskService.askMetadata, ask);
                    session.sendTranslation("вопрос.введите_ответ", "{text}", ask.getText());
                });
                return;
            }
        }

        String text = event.joinArguments(0);
        askService.ask(session, text);
        session.sendTranslation("вопрос_отправлен");
        // The 10-second cooldown applies only after a question was sent, not after list or answer.
        event.setNextUseAfter(10_000L);
    }
}
