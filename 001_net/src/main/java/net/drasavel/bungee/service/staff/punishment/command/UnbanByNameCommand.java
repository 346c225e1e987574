/*
 * Name-based unban or unmute: the argument is resolved to player data and wrapped as a Banned
 * target by id, and the announcement carries the player's display name, looked up on the async
 * scheduler. UnbanCommand drives the flow.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.util.function.Consumer;

import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerService;

public class UnbanByNameCommand extends UnbanCommand {

    public UnbanByNameCommand(PunishmentType punishmentType, PunishmentService punishmentService, PermissionService permissionService, DisplayNameService displayNameService, PlayerService playerService) {
        // The command name is "un" plus the enum name, so its permission node is
        // "drasavel.libs.command.un" followed by it.
        super("un" + punishmentType.getEnumName(), new Message("бан.по.нику"), "name", punishmentType, punishmentService, permissionService, displayNameService,playerService);
    }

    @Override
    protected void getMessage(Banned banned, CommandEvent event, Consumer<Message> consumer) {
        // The consumer is called only for BAN and MUTE; the default branch leaves printMessage
        // with nothing to send.
        AsyncScheduler.run(() -> {
            String name = displayNameService.getDisplayName(banned.getPlayerId());

            switch (getPunishmentType()) {
                case BAN:
                    consumer.accept(new Message("убрал.бан", "{player}", name));
                    break;
                case MUTE:
                    consumer.accept(new Message("убрал.мут", "{player}", name));
                    break;
                default:
                    break;
            }

        });
    }

    @Override
    protected void getBanned(String data, CommandEvent event, Consumer<Banned> consumer) {
        // The consumer runs from getPlayerData's callback once the name is resolved.
        event.getPlayerData(data, playerId -> consumer.accept(new Banned(playerId)));
    }
}
