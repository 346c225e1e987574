/*
 * Shared flow for the bot's unban commands. Subclasses override getBanned, which turns the
 * argument into a Banned, and getMessage, while execute runs the checks in order. A banned sender
 * is refused unless admin, then the argument must be present, the entry is loaded with
 * syncLoadBan, the usage limit is checked with isPossible and rank with canPunish. Only then does
 * unban run; its callback prints the result and records the use with calculateLimit. The name
 * field serves as both the permission suffix and the limit key.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;

public abstract class UnbanCommand extends AbstractCommand {

    private final String name;
    /**
     * desc is filled once in the constructor with the command name, punishment label and argument
     * hint. It is sent as usage help when no argument is given.
     */
    private final Message desc = new Message("unban_description");

    UnbanCommand(String name, Message banName, String dataHelp, PunishmentType punishmentType) {
        super("drasavel.bot.command." + name, punishmentType);
        this.name = name;
        desc.replace("{name}", name);
        desc.replace("{ban.name}", banName);
        desc.replace("{data}", dataHelp);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        final long peerId = message.getPeerId();
        // A sender whose properties carry banned=true is refused unless they are an admin.
        if (botPlayer.getProperties().get("banned", false) && !botPlayer.isAdmin()) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.you_banned", botPlayer.getLang()));
            return;
        }
        if (args.length < 1) {
            // Usage help is always rendered in Lang.RU, whatever the sender's language.
            botApi.sendMessage(peerId, desc.translate(Lang.RU));
            return;
        }

        getBanned(args[0], banned -> AsyncScheduler.run(() -> {
            PunishmentEntry banData = BotService.getInstance().getPunishmentService().syncLoadBan(banned, getPunishmentType());
            // A loaded entry without a Banned is reported as a data error. A null entry means the
            // player has no punishment of this type, and the reply names it through the enum name
            // in {ban.name}.
            if(banData != null && banData.getBanned() == null) {
                botApi.sendMessage(peerId, "Ошибка, возможно какие-то данные указаны неверно");
                return;
            }
            if (banData == null) {
                botApi.sendMessage(peerId, Message.getTranslation("у.игрока.нет.бана",
                        botPlayer.getLang(), "{ban.name}", getPunishmentType().getEnumName()));
                return;
            }
            // The limit is checked against the moderator's id under this command's name, the same
            // key that is later passed to calculateLimit.
            BotService.getInstance().getPunishmentService().isPossible(name, botPlayer.getPlayerData().getId(), result -> {

                if (result) {
                    // A player id of -1 skips the canPunish rank comparison. For any other id, the
                    // moderator must be allowed to punish that player.
                    if(banned.getPlayerId() == -1 || BotService.getInstance().getPunishmentService().canPunish(botPlayer
                            .getPlayerData()
                            .getId(), banned.getPlayerId())) {
                        BotService.getInstance().getPunishmentService().unban(getPunishmentType(), banned, () -> {

                            boolean broadcast = true;

                            // Silent mode needs the punish_silent permission. With it, a final
                            // argument of -s in any case turns off broadcast, as in '/unban Steve
                            // -s'.
                            if (BotService.getInstance().getPermissionService().hasPermission(
                                    botPlayer.getId(), "drasavel.bot.punish_silent")) {
                                broadcast = !args[args.length - 1].equalsIgnoreCase("-s");
                            }

                            Message banMessage = new Message("игрок.разбанен");
                            // This local holds the moderator's display name and shadows the field,
                            // which is why the limit call below uses this.name.
                            String name = BotService.getInstance().getDisplayNameService().getDisplayName(botPlayer
                                            .getPlayerData()
                                            .getId());

                            printMessage(banMessage, name, banned, broadcast, null, botApi, peerId);

                            BotService.getInstance().getPunishmentService().calculateLimit(this.name,
                                    botPlayer.getPlayerData().getId());
                        });
                    } else {
                        botApi.sendMessage(peerId, Message.getTranslation("а_ты_не_охуел_дружок", botPlayer.getLang()));
                    }

                } else {
                    botApi.sendMessage(peerId, Message.getTranslation("превышен_лимит_использования",
                            botPlayer.getLang(), "%cmd%", name));
                }
            });

        }));
    }
}
