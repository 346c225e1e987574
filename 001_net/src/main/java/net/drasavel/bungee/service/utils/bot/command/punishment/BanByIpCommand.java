/*
 * This is the IP variant of the punishment command. Its argument may be an IPv4 address or a
 * player name. getBannedByIp turns the argument into a Banned built from an IP. withPlayersOnIp
 * fills the result message with up to ten players whose last IP matches. Both helpers are static
 * and package-visible.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;

public class BanByIpCommand extends BanCommand {
    public BanByIpCommand(PunishmentType punishmentType) {
        // The command name is the enum name with "ip" appended, and BanCommand uses it to build
        // the permission node.
        super(punishmentType.getEnumName() + "ip", new Message("бан.по.айпи"), "name/ip", punishmentType);
    }

    @Override
    protected void getMessage(Banned banned, Consumer<Message> consumer) {
        Message message = null;

        // A template is chosen only for BAN and MUTE.
        switch (getPunishmentType()) {
            case BAN:
                message = new Message("получил.бан.по.айпи");
                break;
            case MUTE:
                message = new Message("получил.мут.по.айпи");
                break;
        }

        withPlayersOnIp(banned, message, consumer);
    }

    /**
     * Дополняет сообщение игроками, последний айпи которых - айпи наказания (замена {players})
     */
    static void withPlayersOnIp(Banned banned, Message message, Consumer<Message> consumer) {
        AsyncScheduler.run(() -> {
            // At most ten players whose last_ip equals the punished IP; the query sets no order.
            Result<Record> records = SQL.getJooq().fetch("SELECT `id` FROM `players` WHERE `last_ip`=? LIMIT 10", banned.getPlayerIp());
            // Display names for all fetched ids are resolved in one call.
            Map<Integer, String> players = BotService.getInstance().getDisplayNameService().getDisplayNames(records.map(record -> (Integer) record.get("id", int.class)));

            // Names are joined with "{color}, ", so two names A and B become "A{color}, B"; the
            // placeholder is left for a later replacement, and the map's value order decides the
            // listing.
            message.replace("{players}", String.join("{color}, ", players.values()));

            // The callback runs on the scheduler thread.
            consumer.accept(message);
        });
    }

    @Override
    protected void getBanned(String data, Consumer<Banned> consumer) {
        getBannedByIp(data, consumer);
    }

    /**
     * Айпи из аргумента: сам айпи или последний айпи игрока с таким ником
     */
    static void getBannedByIp(String data, Consumer<Banned> consumer) {
        // Anything that is not a dotted IPv4 address is treated as a player name and resolved on a
        // scheduler thread to that player's last IP. An unknown player, or one with no last IP,
        // gives null. A valid address is wrapped directly on the caller's thread.
        if(!validIp.matcher(data).matches()) {
            AsyncScheduler.run(() -> {
                PlayerData playerData = BotService.getInstance().getPlayerService().getPlayer(data);
                if(playerData != null && playerData.getLastIp() != null)
                    consumer.accept(new Banned(playerData.getLastIp()));
                else
                    consumer.accept(null);

            });
        } else {
            consumer.accept(new Banned(data));
        }
    }

    private static final Pattern validIp = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])(\\.(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])){3}$");
}
