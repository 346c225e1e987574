/*
 * Answers a private-message bot command with a player's game statistics. With anything other than
 * exactly one argument it replies with a help text; otherwise it reads a fixed set of counters for
 * the chosen mode on a background task, fills them into a translated template and sends the
 * result. On a VkBot every reply except the raw-key lookup carries an inline keyboard whose
 * buttons resend the command for each mode or return to help, while other bots get plain text. An
 * argument that names no known mode is used directly as a statistic key.
 */
package net.drasavel.bungee.service.utils.bot.command.pm;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.StatisticService;

public class StatsCommand extends BotCommand {
    public StatsCommand() {
        super(null);
        // Marks the command as needing a linked account and a private message, with no admin
        // rights required.
        setShouldLink(true);
        setShouldPm(true);
        setShouldAdmin(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        // Group chat messages get no reply at all, not even the help text.
        if (message.isFromChat()) return;

        // Built before the argument check so the help reply and all three mode replies share one
        // keyboard. Row 0 holds the three mode buttons, each sending the stats command text with
        // its short mode argument. Row 1 holds the translated back button, which sends the help
        // command. Inline and not one-time, so it stays attached to each message.
        String keyboard = KeyboardBuilder.create()
                .addNewSection()
                .addButton(0, new KeyboardButton("BedWars", "статистика bw", KeyboardColor.PRIMARY))
                .addButton(0, new KeyboardButton("SkyWars", "статистика sw", KeyboardColor.PRIMARY))
                .addButton(0, new KeyboardButton("Atlas", "статистика atlas", KeyboardColor.PRIMARY))
                .addNewSection()
                .addButton(1, new KeyboardButton(Message.getTranslation("bot.inline.back", botPlayer.getLang()), "помощь", KeyboardColor.SECONDARY))
                .setOneTime(false)
                .setInline(true)
                .build();

        // Zero arguments and two or more both land here, so "stats bw extra" shows help instead of
        // BedWars stats.
        if (args.length != 1) {
            // The instanceof test only picks the branch; the keyboard is sent through the
            // service's own VkBot, not through botApi.
            if (botApi instanceof VkBot) {
                BotService.getInstance().getVkBot().printKeyboard(peerId,
                        Message.getTranslation("bot.command.stats.help", botPlayer.getLang()),
                        keyboard);
            } else {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.stats.help", botPlayer.getLang()));
            }
            return;
        }

        // All lookups and the reply run inside this task, which captures args, botPlayer, peerId
        // and the keyboard, so execute returns before anything is sent.
        AsyncScheduler.run(() -> {
            StatisticService statisticService = BotService.getInstance().getStatisticService();

            // Matching is exact and case-sensitive, so "BW" is not a mode and goes to the default
            // branch as a raw key.
            switch (args[0]) {
                case "bedwars":
                case "bw":
                    // The 4x4 keys fill the Classic placeholders and the 2x4 keys fill the Doubles
                    // ones.
                    int bedsClassic = statisticService.getStatistic(botPlayer.getId(), "bedwars_breakbed_4x4");
                    int killsClassic = statisticService.getStatistic(botPlayer.getId(), "bedwars_kills_4x4");
                    int winsClassic = statisticService.getStatistic(botPlayer.getId(), "bedwars_wins_4x4");

                    int bedsDoubles = statisticService.getStatistic(botPlayer.getId(), "bedwars_breakbed_2x4");
                    int killsDoubles = statisticService.getStatistic(botPlayer.getId(), "bedwars_kills_2x4");
                    int winsDoubles = statisticService.getStatistic(botPlayer.getId(), "bedwars_wins_2x4");

                    // Arguments after the language follow as placeholder and value pairs; each
                    // counter is turned into text with String.valueOf.
                    String text = Message.getTranslation("bot.command.stats.bw", botPlayer.getLang(),
                            "%bedsClassic%", String.valueOf(bedsClassic),
                            "%killsClassic%", String.valueOf(killsClassic),
                            "%winsClassic%", String.valueOf(winsClassic),

                            "%bedsDoubles%", String.valueOf(bedsDoubles),
                            "%killsDoubles%", String.valueOf(killsDoubles),
                            "%winsDoubles%", String.valueOf(winsDoubles));

                    if (botApi instanceof VkBot) {
                        BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
                    } else {
                        botApi.sendMessage(peerId, text);
                    }

                    break;
                case "skywars":
                case "sw":
                    // SkyWars figures are read from skyclash-prefixed keys for the solo, team and
                    // lucky variants.
                    int winsSolo = statisticService.getStatistic(botPlayer.getId(), "skyclash_wins_solo");
                    int killsSolo = statisticService.getStatistic(botPlayer.getId(), "skyclash_kills_solo");

                    int winsTeam = statisticService.getStatistic(botPlayer.getId(), "skyclash_wins_team");
                    int killsTeam = statisticService.getStatistic(botPlayer.getId(), "skyclash_kills_team");

                    int winsLucky = statisticService.getStatistic(botPlayer.getId(), "skyclash_wins_lucky");
                    int killsLucky = statisticService.getStatistic(botPlayer.getId(), "skyclash_kills_lucky");

                    String text1 = Message.getTranslation("bot.command.stats.sw", botPlayer.getLang(),
                            "%killsSolo%", String.valueOf(killsSolo),
                            "%winsSolo%", String.valueOf(winsSolo),

                            "%killsTeam%", String.valueOf(killsTeam),
                            "%winsTeam%", String.valueOf(winsTeam),

                            "%killsLucky%", String.valueOf(killsLucky),
                            "%winsLucky%", String.valueOf(winsLucky));
                    if (botApi instanceof VkBot) {
                        BotService.getInstance().getVkBot().printKeyboard(peerId, text1, keyboard);
                    } else {
                        botApi.sendMessage(peerId, text1);
                    }
                    break;
                case "atlas":
                    // Atlas keys use hyphens rather than underscores, and earned money is read as
                    // an int like every other counter.
                    int blocks = statisticService.getStatistic(botPlayer.getId(), "atlas-mined-blocks");
                    int deaths = statisticService.getStatistic(botPlayer.getId(), "atlas-deaths");
                    int players = statisticService.getStatistic(botPlayer.getId(), "atlas-killed-players");
                    int guards = statisticService.getStatistic(botPlayer.getId(), "atlas-killed-guards");
                    int animals = statisticService.getStatistic(botPlayer.getId(), "atlas-killed-animals");
                    int money = statisticService.getStatistic(botPlayer.getId(), "atlas-earned-money");

                    String text2 = Message.getTranslation("bot.command.stats.atlas", botPlayer.getLang(),
                            "%blocks%", String.valueOf(blocks),
                            "%deaths%", String.valueOf(deaths),

                            "%players%", String.valueOf(players),
                            "%guards%", String.valueOf(guards),

                            "%animals%", String.valueOf(animals),
                            "%money%", String.valueOf(money));

                    if (botApi instanceof VkBot) {
                        BotService.getInstance().getVkBot().printKeyboard(peerId, text2, keyboard);
                    } else {
                        botApi.sendMessage(peerId, text2);
                    }
                    break;
                default:
                    // Whatever the player typed goes straight to getStatistic as the key, so
                    // "stats bedwars_kills_4x4" returns that single counter.
                    int stat = statisticService.getStatistic(botPlayer.getId(), args[0]);

                    // This reply is always plain text through botApi, with no keyboard even on VK,
                    // and echoes the typed key beside its value.
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.stats.result",
                            botPlayer.getLang(), "%stat%", args[0], "%result%", String.valueOf(stat)));


                    break;
            }
        });
    }
}
