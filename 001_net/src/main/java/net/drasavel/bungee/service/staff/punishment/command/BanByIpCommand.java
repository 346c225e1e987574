/*
 * Implements the IP variant of ban or mute. The argument is either a dotted IPv4 address, used as
 * is, or a player name, which is resolved to that player's stored last IP. The announcement names
 * up to ten players whose last IP equals the punished one; withPlayersOnIp builds that list, and
 * UnbanByIpCommand reuses it. BanCommand and AbstractCommand supply the execution flow, the limits
 * and the broadcasting.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.util.Map;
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
import org.jooq.Result;

public class BanByIpCommand extends BanCommand {

    private static final Pattern validIp = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])(\\.(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])){3}$");

    public BanByIpCommand(PunishmentType punishmentType, PunishmentService punishmentService,
        PermissionService permissionService, DisplayNameService displayNameService, PlayerService playerService) {

        // The command name is the punishment type's enum name plus "ip", and BanCommand also uses
        // it as the permission suffix.
        super(punishmentType.getEnumName() + "ip",
            new Message("бан.по.айпи"), "name/ip", punishmentType, punishmentService, permissionService,
            displayNameService, playerService);
    }

    @Override
    protected void getMessage(Banned banned, CommandEvent event, Consumer<Message> consumer) {
        Message message = null;
        // Only BAN and MUTE set a message key here.
        switch(getPunishmentType()) {
            case BAN:
                message = new Message("получил.бан.по.айпи");
                break;
            case MUTE:
                message = new Message("получил.мут.по.айпи");
                break;
        }

        withPlayersOnIp(banned, displayNameService, message, consumer);
    }

    /**
     * Дополняет сообщение игроками, последний айпи которых - айпи наказания (замена {players})
     */
    static void withPlayersOnIp(Banned banned, DisplayNameService displayNameService, Message message, Consumer<Message> consumer) {
        // The database query and the name lookup run on the async scheduler, so the consumer is
        // called from that task and not from the caller's thread.
        AsyncScheduler.run(() -> {
            // LIMIT 10 caps the listed players; further accounts sharing the IP are left out of
            // the message.
            Result<Record> records = SQL.getJooq().fetch("SELECT `id` FROM `players` WHERE `last_ip`=? LIMIT 10", banned.getPlayerIp());
            Map<Integer, String> players = displayNameService.getDisplayNames(records.map(record -> record.get("id", int.class)));

            // Every name except the last is followed by "{color}, ", so names A and B give
            // "A{color}, B"; the marker resets the colour after a coloured display name and is
            // filled later by printMessage.
            message.replace("{players}", String.join("{color}, ", players.values()));

            consumer.accept(message);
        });
    }

    @Override
    protected void getBanned(String data, CommandEvent event, Consumer<Banned> consumer) {
        // Anything that fails the IPv4 pattern, such as "Steve", is looked up as a player name.
        if(!validIp.matcher(data).matches()) {
            // Not an IP: treat the argument as a player name and use their last known IP
            event.getPlayerData(data, playerId -> AsyncScheduler.run(() -> {
                Record record = SQL.getJooq().fetchOne("SELECT `last_ip` FROM `players` WHERE `id`=?", playerId.getId());

                String ip = null;
                if(record != null) {
                    ip = record.get("last_ip", String.class);
                }

                // A missing row or a null last_ip reports the argument as a bad value and still
                // passes null on to the consumer.
                if(ip == null) {
                    event.sendBadValue(data);
                    consumer.accept(null);
                } else {
                    consumer.accept(new Banned(ip));
                }
            }));
        } else {
            consumer.accept(new Banned(data));
        }
    }
}
