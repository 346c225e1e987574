/*
 * Resolves the target of an IP unban the same way BanByIpCommand does and builds the announcement
 * of the lifted punishment, listing players last seen on that IP through
 * BanByIpCommand.withPlayersOnIp; UnbanCommand supplies the execution flow.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.SQL;

import org.jooq.Record;

/**
 * Снятие бана/мута по айпи: /unbanip и /unmuteip, аргумент - айпи или ник (тогда берется последний айпи игрока).
 */
public class UnbanByIpCommand extends UnbanCommand {

    private static final Pattern validIp = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])(\\.(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])){3}$");

    public UnbanByIpCommand(PunishmentType punishmentType, PunishmentService punishmentService, PermissionService permissionService, DisplayNameService displayNameService, PlayerService playerService) {
        // The name is "un" plus the enum name plus "ip"; UnbanCommand's tab special-cases only the
        // exact name "unbanip".
        super("un" + punishmentType.getEnumName() + "ip", new Message("бан.по.айпи"), "name/ip", punishmentType, punishmentService, permissionService, displayNameService, playerService);
    }

    @Override
    protected void getMessage(Banned banned, CommandEvent event, Consumer<Message> consumer) {
        Message message;
        switch (getPunishmentType()) {
            case BAN:
                message = new Message("убрал.бан.по.айпи");
                break;
            case MUTE:
                message = new Message("убрал.мут.по.айпи");
                break;
            // For types other than BAN and MUTE the consumer is never called, so printMessage
            // sends nothing.
            default:
                return;
        }

        BanByIpCommand.withPlayersOnIp(banned, displayNameService, message, consumer);
    }

    @Override
    protected void getBanned(String data, CommandEvent event, Consumer<Banned> consumer) {
        if (!validIp.matcher(data).matches()) {
            // не айпи: считаем аргумент ником игрока и берем его последний айпи
            event.getPlayerData(data, playerData -> AsyncScheduler.run(() -> {
                // Runs inside the async task because fetchOne waits on the database.
                Record record = SQL.getJooq().fetchOne("SELECT `last_ip` FROM `players` WHERE `id`=?", playerData.getId());

                String ip = record == null ? null : record.get("last_ip", String.class);
                // With no stored last IP, only the bad-value reply is sent and the consumer is not
                // called, so the unban stops here.
                if (ip == null) {
                    event.sendBadValue(data);
                } else {
                    consumer.accept(new Banned(ip));
                }
            }));
        } else {
            consumer.accept(new Banned(data));
        }
    }
}
