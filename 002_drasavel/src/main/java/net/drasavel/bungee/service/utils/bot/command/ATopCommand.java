/*
 * Replies to a bot command with a short list headed as the week's top by online time. Off the
 * calling thread, it selects up to five players whose last login is within seven days, in random
 * order, and appends each name on its own line.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;

public class ATopCommand extends BotCommand {

    public ATopCommand() {
        super(null);
        setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        AsyncScheduler.run(() -> {
            String top = "Топ по онлайну за неделю:";
            final Result<Record> result = SQL.getJooq().fetch("SELECT id, name FROM players WHERE last_online >= NOW() - INTERVAL 7 DAY ORDER BY rand() LIMIT 5;");

            for (Record record : result)
                top = top + ("\n - " + record.get("name"));

            calcPoint(1,1,1);

            botApi.sendMessage(peerId, top);
        });
    }

    /**
     * Scores a staff member as seconds online plus 500 points for each punishment and for each
     * report answer, e.g. 3600, 2, 1 gives 3600 + 1000 + 500 = 5100.
     */
    private long calcPoint(int onlineSec, int punishCount, int answerCount){
        return onlineSec + (punishCount * 500L) + (answerCount * 500L);
    }
}
