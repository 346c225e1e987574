/*
 * This is the shared flow of the ban and mute bot commands, parameterised by command name and
 * PunishmentType. execute checks the caller and resolves args[0] through the subclass's getBanned.
 * Then, on a scheduler thread, it checks for an existing punishment, the caller's usage limit, the
 * duration bounds and whether the caller may punish the target. Only then does it call
 * PunishmentService.ban, reply through printMessage and update the usage count. Arguments are
 * target, time and a cause of one or more words, optionally ending in -s.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.util.Arrays;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;

public abstract class BanCommand extends AbstractCommand {
    /**
     * The command name feeds the permission node, the isPossible check and calculateLimit.
     */
    private final String name;
    /**
     * The help text has {name}, {ban.name} and {data} filled once in the constructor.
     */
    private final Message desc = new Message("ban_description");

    BanCommand(String name, Message banName, String dataHelp, PunishmentType punishmentType) {
        // The permission node is "drasavel.bot.command." followed by the command name.
        super("drasavel.bot.command." + name, punishmentType);
        this.name = name;
        this.desc.replace("{name}", name);
        this.desc.replace("{ban.name}", banName);
        this.desc.replace("{data}", dataHelp);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // Callers banned from the bot are refused unless they are admins.
        if (botPlayer.getProperties().get("banned", false) && !botPlayer.isAdmin()) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.you_banned", botPlayer.getLang()));
            return;
        }

        // At least target, time and one cause word are required; fewer arguments get the help
        // text.
        if (args.length < 3) {
            botApi.sendMessage(peerId, desc.translate(Lang.RU));
            return;
        }

        // getBanned may call back on the caller's thread or a scheduler thread, so the rest is
        // always moved onto AsyncScheduler before syncLoadBan runs.
        getBanned(args[0], banned -> AsyncScheduler.run(() -> {
            PunishmentEntry banData = BotService.getInstance().getPunishmentService().syncLoadBan(banned, getPunishmentType());
            System.out.println("bandata=" + banData);
            // An entry with no Banned is reported as bad input. Any other entry means the target
            // already has this punishment. Only a null result continues.
            if (banData != null && banData.getBanned() == null) {
                botApi.sendMessage(peerId, "Ошибка, возможно какие-то данные указаны неверно");
            } else if (banData != null) {
                botApi.sendMessage(peerId, Message.getTranslation("у.игрока.есть.бан", botPlayer.getLang(), "{ban.name}", getPunishmentType().getEnumName()));
            } else {
                // A false result is answered with the usage-limit message naming this command.
                BotService.getInstance().getPunishmentService().isPossible(name, botPlayer.getPlayerData().getId(), result -> {
                    if (result) {
                        long time = BotUtils.getTime(args[1]);
                        // The time is in milliseconds (it is divided by 1000 for display). It must
                        // lie in 1 to 315360000000 inclusive and then not exceed the caller's
                        // getTimeLimit for this type.
                        if (time < 1 || time > 315360000000L) {
                            botApi.sendMessage(peerId, Message.getTranslation("превышен_лимит_времени", botPlayer.getLang()));
                        } else if (time > BotService.getInstance().getPunishmentService().getTimeLimit(getPunishmentType(), botPlayer.getPlayerData().getId())) {
                            botApi.sendMessage(peerId, Message.getTranslation("превышен_лимит_времени_донат", botPlayer.getLang()));
                        } else if (banned.getPlayerId() == -1 || BotService.getInstance().getPunishmentService().canPunish(botPlayer.getPlayerData().getId(), banned.getPlayerId())) {
                            boolean broadcast = true;
                            // Only callers holding drasavel.bot.punish_silent can go silent, by
                            // ending with -s in any letter case; for others a trailing -s stays in
                            // the cause.
                            if (BotService.getInstance().getPermissionService().hasPermission(botPlayer.getId(), "drasavel.bot.punish_silent"))
                                broadcast = !args[args.length - 1].equalsIgnoreCase("-s");

                            // The cause is every argument from index 2, minus a trailing -s when
                            // silent. For example, "Nick", time, "spam", "bot", "-s" gives "spam
                            // bot", while a silent call with only three arguments gives an empty
                            // cause.
                            String[] causeArray;
                            if (broadcast)
                                causeArray = Arrays.copyOfRange(args, 2, args.length);
                            else
                                causeArray = Arrays.copyOfRange(args, 2, args.length - 1);

                            String cause = String.join(" ", causeArray);
                            BotService.getInstance().getPunishmentService().ban(getPunishmentType(), banned, time, botPlayer.getPlayerData(), cause, broadcast);

                            Message banMessage = new Message("игрок.забанен", "{cause}", cause);
                            boolean finalBroadcast = broadcast;
                            // This local shadows the name field, which is why the limit update
                            // below uses this.name.
                            String name = BotService.getInstance().getDisplayNameService().getDisplayName(botPlayer.getPlayerData().getId());
                            // The caller's display name fills {who}, and the duration is rendered
                            // from seconds by TimeUtils.displaySecond.
                            printMessage(banMessage, name, banned, finalBroadcast,
                                    new Message("время.бана", "{time}", TimeUtils.displaySecond(time / 1000L, Lang.RU)),
                                    botApi,
                                    peerId);
                            // Usage is counted only on this successful path.
                            BotService.getInstance().getPunishmentService().calculateLimit(this.name, botPlayer.getPlayerData().getId());
                        } else {
                            botApi.sendMessage(peerId, Message.getTranslation("а_ты_не_охуел_дружок", botPlayer.getLang()));
                        }
                    } else {
                        botApi.sendMessage(peerId, Message.getTranslation("превышен_лимит_использования", botPlayer.getLang(), "%cmd%", name));
                    }
                });
            }
        }));
    }
}
