/*
 * With no arguments, lists the members of the "moderator" guild on the async scheduler. Each
 * member gets a separate Russian message with the display name, the total time played and the time
 * since last login. Every member row is fetched from the players table one at a time.
 */
package net.drasavel.bungee.service.utils.bot.command;

import java.sql.Timestamp;
import java.util.Map;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.jooq.Record;

public class MOCommand extends BotCommand {

    public MOCommand() {
        super("drasavel.bot.command.moderonline");
        this.setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        // Any argument at all is rejected with the usage text.
        if (args.length != 0) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка" +
                    "\n\nНеверное количество аргументов," +
                    "\nправильное использование:" +
                    "\n/mo");
            return;
        }

        AsyncScheduler.run(() -> {
            Map<Integer, PlayerData> players = BotService.getInstance().getPlayerService().getPlayers(BotService.getInstance().getGuildService().getGuildByName("moderator").getPlayersIds());
            players.values().forEach(moder -> {
                // Fetches many columns, but only seconds_online and last_online are used below.
                Record r = SQL.getJooq().fetchOne("SELECT `name`, `lang`, `last_online`, `registration`, `seconds_online`, `region`, `last_ip`, `email`, `version`, `premium`, `auto_login` FROM `players` WHERE `id`=?", moder.getId());
                String name = BotService.getInstance().getDisplayNameService().getDisplayName(moder.getId());
                String info = "\n\n● Ник: " + name +
                        "\n● Наиграно: " + TimeUtils.displayHour(r.get("seconds_online", int.class), Lang.RU) +
                        "\n● Последний вход: " + TimeUtils.displaySecond(-(System.currentTimeMillis() - r.get("last_online", Timestamp.class).getTime()) / 1000, Lang.RU);
                botApi.sendMessage(peerId, info);
            });
        });
    }
}
