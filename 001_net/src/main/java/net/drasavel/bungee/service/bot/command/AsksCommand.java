/*
 * Lists every stored question in the "asks" table, sending one bot message per question to the
 * requesting peer. The command takes no arguments. Each row is resolved to its author's display
 * name, language, question age and server before it is formatted. Replies go out from an
 * AsyncScheduler task after execute has returned.
 */
package net.drasavel.bungee.service.bot.command;

import java.sql.Timestamp;

import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.api.DiscordBot;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;

public class AsksCommand extends BotCommand {

    public AsksCommand() {
        super("drasavel.bot.command.asks");
        setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // Any argument at all is rejected, since the listing has no filters.
        if (args.length != 0) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/asks");
            return;
        }
        AsyncScheduler.run(() -> {
            // No ordering or limit is applied, so every row is fetched and messages follow the
            // order the database returns.
            Result<Record> asks = SQL.getJooq().fetch("SELECT * FROM `asks`");
            // An empty table produces one summary message instead of the per-question loop.
            if (asks.isEmpty()) {
                botApi.sendMessage(peerId, "В системе нет вопросов \uD83C\uDF89");
                return;
            }
            // Each question becomes its own message, so N stored questions mean N sends to the
            // peer.
            for (Record askList : asks) {
                    PlayerData playerData1 = BotService.getInstance().getPlayerService().getPlayer(askList.get("player_id", int.class));
                    String display = BotService.getInstance().getDisplayNameService().getDisplayName(playerData1.getId());

                    StringBuilder ask = new StringBuilder();
                    // Discord gets the block inside a code fence, opened here and closed after the
                    // text; other bots get it unwrapped.
                    if (botApi instanceof DiscordBot) ask.append("```\n");
                    // Example output: "● Вопрос #7 от Name (RU)", then the age and server display
                    // name, then "↪" and the question text.
                    ask.append("● Вопрос #").append(askList.get("id", int.class))
                            .append(" от ").append(display).append(" (")
                            .append(playerData1.getLang().getName().toUpperCase())
                            .append(")").append("\n")

                            .append(TimeUtils.display(
                                    System.currentTimeMillis() - askList.get("date", Timestamp.class).getTime(),
                                    Lang.RU, true, true, true, true, false))
                            .append(" ")
                            .append(BotService.getInstance().getBukkitServerService().getServer(askList.get("server_id", int.class)).getDisplayName())
                            .append("\n↪").append(askList.get("text", String.class)).append("\n\n");
                    if (botApi instanceof DiscordBot) ask.append("\n```");


                botApi.sendMessage(peerId, ask.toString());
            }
        });
    }

}
