/*
 * Runs a berry mini-game over private messages. With no subcommand or too many arguments it shows
 * help. "collect" (or its Russian alias) adds one berry at most once every five minutes, and "top"
 * shows a ranking built by BotService. The count and the last-collect time are kept in the
 * player's properties under "berries" and "berries.last_collect" and written back through
 * BotService.setProperty. Every reply has the same shape: VK gets the text with an inline
 * keyboard, and other bots get plain text.
 */
package net.drasavel.bungee.service.utils.bot.command.pm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;

public class BerryCommand extends BotCommand {

    public BerryCommand() {
        super(null);
        setShouldLink(true);
        setShouldPm(true);
        setShouldAdmin(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // Chat messages get no reply at all, so only direct messages reach the logic below.
        if (message.isFromChat()) return;

        // The keyboard is built before any argument check because every reply below reuses it on
        // VK. This includes help, cooldown and top replies. The second argument of each button is
        // the command text it carries.
        String keyboard = KeyboardBuilder.create()
                .addNewSection()
                .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.collect", botPlayer.getLang()), "ягоды собрать", KeyboardColor.PRIMARY))
                .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.top", botPlayer.getLang()), "ягоды топ", KeyboardColor.PRIMARY))
                .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.back", botPlayer.getLang()), "помощь", KeyboardColor.SECONDARY))
                .setOneTime(false)
                .setInline(true)
                .build();

        // Zero arguments and more than two both show help; a second argument is allowed but never
        // read.
        if (args.length < 1 || args.length > 2) {
            String text = Message.getTranslation("bot.command.berry.help", botPlayer.getLang());

            if (botApi instanceof VkBot) {
                BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
            } else {
                botApi.sendMessage(peerId, text);
            }
            return;
        }

        // Matching is exact and case-sensitive, and each action accepts an English and a Russian
        // label.
        switch (args[0]) {
            case "collect":
            case "собрать": {
                // Seeded with the current time. A draw of 0 to 9 out of 0 to 99 marks the berry
                // rotten, which is 10 of the 100 possible values.
                Random rnd = new Random(System.currentTimeMillis());
                boolean rotten = rnd.nextInt(100) < 10; //10% rotten chance

                // A player who never collected reads 0 here, so the cooldown check below always
                // lets them through.
                long time = botPlayer.getProperties().get("berries.last_collect", 0L);
                Date lastCollect = new Date(time);
                Date nowDate = new Date();
                SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss zzz");
                // Prints both timestamps and the remaining cooldown to standard out; the figure
                // goes negative once five minutes have passed.
                System.out.println("Последний раз собирал " + ft.format(lastCollect) +", сейчас "+ft.format(nowDate)+". Разница  "+TimeUtils.display(time - System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5), Lang.RU, false, false, true, true, false));
                // Still on cooldown while the last collect is under five minutes old. Example:
                // collected 2 minutes ago, so time - now + 5 min = 3 minutes fills %time%. Nothing
                // is written on this path.
                if(time > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)) { //5 минут
                    String text = Message.getTranslation("bot.command.berry.time", botPlayer.getLang(), "%time%", TimeUtils.display(time - System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5), botPlayer.getLang(), false, false, true, true, false));
                    if (botApi instanceof VkBot) {
                        BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
                    } else {
                        botApi.sendMessage(peerId, text);
                    }
                    return;
                }

                // The count is read only after the cooldown passes and defaults to 0.
                int berries = botPlayer.getProperties().get("berries", 0);
                System.out.println("Получили значение ягод " + berries + " для " + botPlayer.getPlayerData().getName());
                String text;
                // Only a good berry increments and stores the count. A rotten one leaves it
                // unchanged but still reports the current total.
                if (!rotten) {
                    berries++;
                    System.out.println("berries++=" + berries);
                    BotService.getInstance().setProperty(botPlayer, "berries", berries);
                    text = Message.getTranslation("bot.command.berry.success", botPlayer.getLang(), "%berries%", String.valueOf(berries));
                } else {
                    text = Message.getTranslation("bot.command.berry.rotten", botPlayer.getLang(), "%berries%", String.valueOf(berries));
                }
                // The timestamp is written for both outcomes, so a rotten berry also starts the
                // five-minute cooldown.
                BotService.getInstance().setProperty(botPlayer, "berries.last_collect", System.currentTimeMillis());

                if (botApi instanceof VkBot) {
                    BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
                } else {
                    botApi.sendMessage(peerId, text);
                }
                break;
            }
            case "top":
            case "топ": {
                // The ranking text comes whole from BotService for this player; nothing here
                // shapes it.
                String text = BotService.getInstance().getBerriesTop(botPlayer);

                if (botApi instanceof VkBot) {
                    BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
                } else {
                    botApi.sendMessage(peerId, text);
                }
                break;
            }
            // An unknown first argument falls back to the same help text as a wrong argument
            // count.
            default: {
                String text = Message.getTranslation("bot.command.berry.help", botPlayer.getLang());

                if (botApi instanceof VkBot) {
                    BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
                } else {
                    botApi.sendMessage(peerId, text);
                }
                break;
            }
        }
    }
}
