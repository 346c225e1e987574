/*
 * This is the name variant of the punishment command. The argument is a player name, resolved on a
 * scheduler thread to a Banned built from that player's data. The result message names the target
 * by display name, also fetched on a scheduler thread before the callback runs.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.util.function.Consumer;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;

public class BanByNameCommand extends BanCommand {
    public BanByNameCommand(PunishmentType punishmentType) {
        // The command name is the enum name itself, and the help text shows "name" as the expected
        // argument.
        super(punishmentType.getEnumName(), new Message("бан.по.нику"), "name", punishmentType);
    }


    @Override
    protected void getMessage(Banned banned, Consumer<Message> consumer) {
        // BAN and MUTE differ only in the template key.
        switch (getPunishmentType()) {
            case BAN:
                AsyncScheduler.run(() -> {
                    String name = BotService.getInstance().getDisplayNameService().getDisplayName(banned.getPlayerId());
                    consumer.accept(new Message("получил.бан", "{player}", name));
                });
                return;
            case MUTE:
                AsyncScheduler.run(() -> {
                    String name = BotService.getInstance().getDisplayNameService().getDisplayName(banned.getPlayerId());
                    consumer.accept(new Message("получил.мут", "{player}", name));
                });
                return;
        }
        // Any other type throws on the caller's thread without calling the callback.
        throw new IllegalArgumentException();
    }

    @Override
    protected void getBanned(String data, Consumer<Banned> consumer) {
        AsyncScheduler.run(() -> {
            PlayerData playerData = BotService.getInstance().getPlayerService().getPlayer(data);
            // An unknown name passes null to the callback.
            consumer.accept(playerData != null ? new Banned(playerData) : null);
        });
    }
}
