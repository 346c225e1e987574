/*
 * Unban-by-IP variant of UnbanCommand. The command name is 'un' plus the punishment's enum name
 * plus 'ip', and both target resolution and the result message are delegated to static helpers on
 * BanByIpCommand.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.util.function.Consumer;

import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.Message;

/**
 * Снятие бана/мута по айпи из бота: unbanip и unmuteip, аргумент - айпи или ник (тогда берется последний айпи игрока)
 */
public class UnbanByIpCommand extends UnbanCommand {

    public UnbanByIpCommand(PunishmentType punishmentType) {
        super("un" + punishmentType.getEnumName() + "ip", new Message("бан.по.айпи"), "name/ip", punishmentType);
    }

    @Override
    protected void getMessage(Banned banned, Consumer<Message> consumer) {
        Message message = null;

        // Only BAN and MUTE pick a message key. The chosen message goes to
        // BanByIpCommand.withPlayersOnIp together with the resolved Banned.
        switch (getPunishmentType()) {
            case BAN:
                message = new Message("убрал.бан.по.айпи");
                break;
            case MUTE:
                message = new Message("убрал.мут.по.айпи");
                break;
        }

        BanByIpCommand.withPlayersOnIp(banned, message, consumer);
    }

    @Override
    protected void getBanned(String data, Consumer<Banned> consumer) {
        BanByIpCommand.getBannedByIp(data, consumer);
    }
}
