/*
 * Once a day, picks a random bot user who was online in the past day, announces them in seven
 * staged messages, queues a gold-coin reward command for the hub server, logs the win and
 * refreshes the bot's leaderboard. The whole job runs inside AsyncScheduler.run. The delayed
 * messages are scheduled before the database writes, but they fire afterwards, 3 to 21 seconds
 * later.
 */
package net.drasavel.bungee.service.utils.bot.worker;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.bungee.service.utils.bot.BestConstants;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.RandomUtils;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableAsync
@Component
public class BotChooseBestPlayerWorker {

    private static final Logger log = Logger.getLogger(BotChooseBestPlayerWorker.class.getName());
    /**
     * Upper bound of the random reward, passed to RandomUtils.randInt with a lower bound of 1; it
     * is assigned from outside this class.
     */
    public static int maxRewardCoins;

    @Async
    @Scheduled(cron = "0 0 12 * * ?")
    public void run() {
        AsyncScheduler.run(() -> {
            log.info("Выбираем ежедневного счастливичка");
            Record record = SQL.getJooq().fetchOne("SELECT p.id, p.name " +
                    " FROM players p " +
                    " JOIN bot_users bu ON bu.id=p.id WHERE p.last_online >= NOW() - INTERVAL 1 DAY ORDER BY RAND() LIMIT 1;");
            // fetchOne gives null when no bot user was online in the last day; then no message,
            // reward or leaderboard update happens.
            if (record != null) {
                int id = record.get("id", Integer.class);
                String name = record.get("name", String.class);
                int coinsAmount = RandomUtils.randInt(1, maxRewardCoins);

                String stage1 = RandomUtils.getRandomObject(BestConstants.stage1);
                String stage2 = RandomUtils.getRandomObject(BestConstants.stage2);
                String stage3 = RandomUtils.getRandomObject(BestConstants.stage3);
                String stage4 = RandomUtils.getRandomObject(BestConstants.stage4);
                String stage5 = RandomUtils.getRandomObject(BestConstants.stage5);
                String result = RandomUtils.getRandomObject(BestConstants.result) + name;
                String reward = RandomUtils.getRandomObject(BestConstants.rewards) + coinsAmount + " ⛂";

                BotService bot = BotService.getInstance();
                // Each stage is its own delayed task; the 3-second spacing (3, 6, … 21 s) makes
                // the stages arrive in order, ending with the winner's name and then the reward.
                AsyncScheduler.later(() -> bot.sendMessagePlayers(stage1), 3L, TimeUnit.SECONDS);
                AsyncScheduler.later(() -> bot.sendMessagePlayers(stage2), 6L, TimeUnit.SECONDS);
                AsyncScheduler.later(() -> bot.sendMessagePlayers(stage3), 9L, TimeUnit.SECONDS);
                AsyncScheduler.later(() -> bot.sendMessagePlayers(stage4), 12L, TimeUnit.SECONDS);
                AsyncScheduler.later(() -> bot.sendMessagePlayers(stage5), 15L, TimeUnit.SECONDS);
                AsyncScheduler.later(() -> bot.sendMessagePlayers(result), 18L, TimeUnit.SECONDS);
                AsyncScheduler.later(() -> bot.sendMessagePlayers(reward), 21L, TimeUnit.SECONDS);

                // For example, name "Steve" with 5 coins queues the command "coins add gold Steve
                // 5" with type 1 for the server "hub".
                SQL.getJooq().execute("INSERT INTO `commands_que` (`player_id`, `command`, `type`, `server_name`) VALUES (?,?,1,'hub')", id, ("coins add gold " + name + " " + coinsAmount));
                SQL.getJooq().execute("INSERT INTO `daily_best_users` (`name`, `reward`) VALUES (?,?)", name, coinsAmount);

                // Ranks winners by number of wins, then by total reward, keeping the top 10.
                Result<Record> records = SQL.getJooq().fetch("SELECT name, count(name) as count, sum(reward) as sum FROM `daily_best_users` GROUP BY name ORDER BY count(name) DESC, sum(reward) DESC LIMIT 10");

                // Entries are keyed by name, so a repeat winner's line is replaced, for example
                // "Steve - 3 раз (42 ⛂)"; this loop only adds or replaces entries.
                records.forEach(best -> {
                    String nameBest = best.get("name", String.class);
                    bot.getBests().put(nameBest, nameBest + " - " + best.get("count", Integer.class) + " раз (" + best.get("sum", Integer.class) + " ⛂)");
                });
            }
        });
    }

}
