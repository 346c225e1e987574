/*
 * Bot command that kicks an online player with a reason. After the argument checks, the work runs
 * through AsyncScheduler. The typed name is resolved to stored player data and then to an online
 * player by id, and an unknown or offline target gets a translated error. The punishment service's
 * isPossible check for 'kick', made with the target's id, decides the outcome. If it passes, a
 * KICK entry is recorded through ban with zero duration, and the reply substitutes the moderator's
 * and target's display names.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerData;

public class KickCommand extends BotCommand {

    public KickCommand() {
        super("drasavel.bot.command.kick");
        setShouldLink(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
    	long peerId = message.getPeerId();
        // This check and the next send the same usage text; together they require a name plus at
        // least one reason word.
        if (args.length == 0) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\n"
                    + "правильное использование:\n" + "/kick <Ник> <Причина>");
            return;
        }
        if (args.length < 2) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\n"
                    + "правильное использование:\n" + "/kick <Ник> <Причина>");
            return;
        }
        AsyncScheduler.run(() -> {
            // The lookup uses the name exactly as typed in args[0]. Online status is then checked
            // by the stored id, so a registered but offline player ends at the not-online message.
            PlayerData targetData = BotService.getInstance().getPlayerService().getPlayer(args[0]);
            if (targetData == null) {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botPlayer.getLang()));
            } else {
                OnlinePlayer player = BotService.getInstance().getOnlinePlayerService().getPlayer(targetData.getId());
                if (player == null) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.warn.not_online", botPlayer.getLang()));
                    return;
                }
                // The words after the name are rejoined with single spaces, so '/kick Steve spam
                // in chat' gives the cause 'spam in chat'.
                StringBuilder s = new StringBuilder();
                for (int i = 1; i < args.length; i++) {
                    s.append(i == 1 ? args[i] : " " + args[i]);
                }
                final String cause = s.toString();
                // The stored reason falls back to a fixed placeholder when cause is empty, while
                // the reply below substitutes cause exactly as built.
                final boolean haveCause = !cause.equals("");
                BotService.getInstance().getPunishmentService().isPossible("kick", player.getId(), possible -> {
                    if (possible) {
                        // A kick is recorded through the same ban call as other punishments, with
                        // type KICK and a duration of 0L.
                        BotService.getInstance().getPunishmentService().ban(PunishmentType.KICK, new Banned(player.getId()), 0L, botPlayer.getPlayerData(), haveCause ? cause : "Не указана", false);

                		String moderDisplayName = BotService.getInstance().getDisplayNameService().getDisplayName(botPlayer.getPlayerData().getId());
                		String kickedDisplayName = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
                		
                		botApi.sendMessage(peerId, Message.getTranslation("игрок_был_кикнут_бот",
                                botPlayer.getLang(),
                                "%moder%",
                                moderDisplayName,
                                "%kicked%",
                                kickedDisplayName,
                                "%cause%",
                                cause));
                    } else {
                        // When isPossible reports false, the command is refused with the
                        // usage-limit message, with kick filled into %cmd%.
                        botApi.sendMessage(peerId, Message.getTranslation("превышен_лимит_использования", botPlayer.getLang(), "%cmd%", "kick"));
                    }
                });
            }
        });
    }

}
