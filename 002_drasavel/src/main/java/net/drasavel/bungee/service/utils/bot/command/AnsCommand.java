/*
 * Lets staff answer a player's question through the bot, given a question id and free text. After
 * the argument checks, the work runs asynchronously. The question row is loaded from the asks
 * table and wrapped in an Ask, and the reply is formatted with the asker's language template. The
 * reply is stored as mail from the staff member to the asker and announced on the Redis mail.new
 * channel, and then the question is removed through Ask.remove. The staff member gets a
 * confirmation only after all of that has run.
 */
package net.drasavel.bungee.service.utils.bot.command;

import java.sql.Timestamp;
import java.util.Arrays;

import net.drasavel.bungee.service.staff.ask.Ask;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;

import org.jooq.Record;

public class AnsCommand extends BotCommand {

    public AnsCommand() {
        super("drasavel.bot.command.answer");
        setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        if (args.length == 0) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n" +
                    "\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/ans <ID вопроса> <Ответ>");
            return;
        }

        // Together with the check above, any call with fewer than two words gets the usage
        // message, because an id and at least one answer word are needed.
        if (args.length < 2) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n" +
                    "\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/ans <ID вопроса> <Ответ>");
            return;
        }

        AsyncScheduler.run(() -> {
            // args[0] is bound as a query parameter rather than spliced into the SQL text; when no
            // row matches, the command replies with not-found and stops.
            Record query = SQL.getJooq().fetchOne("SELECT * FROM `asks` WHERE `id`=? LIMIT 1", args[0]);
            if (query == null) {
                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nВопрос с этим ID не найден");
                return;
            }

            Ask as = new Ask(
                    query.get("id", int.class),
                    query.get("player_id", int.class),
                    BotService.getInstance().getBukkitServerService().getServer(query.get("server_id", int.class)),
                    query.get("text", String.class),
                    query.get("date", Timestamp.class)
            );

            // Everything after the id is joined again with single spaces, e.g. the args 12, ok,
            // done give the answer "ok done".
            String[] text = Arrays.copyOfRange(args, 1, args.length);
            String answer = String.join(" ", text);

            PlayerData asked = BotService.getInstance().getPlayerService().getPlayer(query.get("player_id", int.class));
            // The moderator name shown in the reply is the display name of the sender's own linked
            // account.
            String name = BotService.getInstance().getDisplayNameService().getDisplayName(botPlayer.getPlayerData().getId());

            // The template is looked up in the asker's language, so the mail reads in their
            // locale, not the moderator's.
            String fin = Message.getTranslation("репорт_ответ_формат", asked.getLang(),
                    "%text%", as.getText(),
                    "%reply%", answer,
                    "%player%", asked.getName(),
                    "%moder%", name
            );

            final String mailInsert = "INSERT INTO `mail`(`sender_id`, `recipient_id`, `text`, `time`) VALUES (?,?,?,?);";
            SQL.getJooq().execute(mailInsert,
                    botPlayer.getId(),
                    as.getPlayerId(),
                    fin,
                    new Timestamp(System.currentTimeMillis())
            );

            // The payload is the prefix 0☭ followed by the asker's id, and it is published only
            // after the mail insert has run.
            Redis.getJedis().publish("mail.new", "0☭" + as.getPlayerId());

            // The question is removed last, so an exception in any step above leaves it in the
            // table.
            as.remove();

            botApi.sendMessage(peerId, "✅ Вы ответили на вопрос");
        });
    }
}
