/*
 * Answers a bot command with one text message made of three name lists, built off the calling
 * thread through AsyncScheduler and sent to the chat the command came from. The first list takes
 * up to five players in permission groups 100 or 99 who were online in the last day. The other two
 * each take up to five random players seen in the last 7 and the last 30 days.
 */
package net.drasavel.bungee.service.utils.bot.command;

import java.util.HashMap;
import java.util.Map;

import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;

public class TopCommand extends BotCommand {

    public TopCommand() {
        super(null);
        setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        // The chat id is read up front, and every part of the reply goes back to this peer in one
        // message.
        long peerId = message.getPeerId();
        AsyncScheduler.run(() -> {
            String text = "Топ по онлайну за сутки:";

            Result<Record> fetch = SQL.getJooq().fetch("" +
                    "SELECT p.id, p.name FROM players p JOIN player_permission_groups pg ON pg.player_id=p.id " +
                    "WHERE p.last_online >= NOW() - INTERVAL 1 DAY " +
                    "      AND pg.group_id IN (100, 99) " +
                    "LIMIT 5;"
            );
            Map<String, Integer> moders = new HashMap<>();
            // For each daily name, the total seconds_online over that name's connections rows is
            // read through the slave connection and stored in the map under the name.
            for (Record moder : fetch) {
                String name = moder.get("name", String.class);
                int online = SQL.getSlaveJooq()
                        .fetchOne("SELECT sum(seconds_online) AS sum FROM connections WHERE name =?", name)
                        .get("sum", Integer.class);
                moders.put(name, online);
            }
            // Names come out in HashMap key order, which need not match the row order of the
            // query.
            for (String name : moders.keySet()) {
                text += "\n - " + name;
            }

            text += "\n\nТоп по онлайну за неделю:";
            // ORDER BY rand() with LIMIT 5 returns a fresh random sample of up to five players on
            // each call; the 30-day list below works the same way.
            Result<Record> fetch7 = SQL.getJooq().fetch(
                    "SELECT id, name FROM players WHERE last_online >= NOW() - INTERVAL 7 DAY ORDER BY rand() LIMIT 5;");
            for (Record record : fetch7) {
                text += "\n - " + record.get("name");
            }

            text += "\n\nТоп по онлайну за месяц:";
            Result<Record> fetch30 = SQL.getJooq().fetch(
                    "SELECT id, name FROM players WHERE last_online >= NOW() - INTERVAL 30 DAY ORDER BY rand() LIMIT 5;");
            for (Record record : fetch30) {
                text += "\n - " + record.get("name");
            }

            botApi.sendMessage(peerId, text);
        });
    }
}
