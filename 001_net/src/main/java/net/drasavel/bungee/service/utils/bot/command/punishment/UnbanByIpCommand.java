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

/**
 * Снятие бана/мута по айпи из бота: unbanip и unmuteip, аргумент - айпи или ник (тогда берется последний айпи игрока)
 */
public class UnbanByIpCommand extends UnbanCommand {

    public UnbanByIpCommand(PunishmentType punishmentType) {
        super("un" + punishmentType.getEnumName() + "ip", new Message("бан.по.айпи"), "name/ip", punishmentType);
    }

    @Override
    protected void getMessage(Banned banned, Consumer<Message> consumer) {
        AsyncScheduler.run(() -> {
            Result<Record> records = SQL.getJooq().fetch("SELECT `id` FROM `players` WHERE `last_ip`=? LIMIT 10", banned.getPlayerIp());
            Map<Integer, String> players = BotService.getInstance().getDisplayNameService().getDisplayNames(records.map(record -> (Integer) record.get("id", int.class)));

            Message message = null;

            switch (getPunishmentType()) {
                case BAN:
                    message = new Message("убрал.бан.по.айпи");
                    break;
                case MUTE:
                    message = new Message("убрал.мут.по.айпи");
                    break;
            }

            message.replace("{players}", String.join("{color}, ", players.values()));

            consumer.accept(message);
        });
    }

    @Override
    protected void getBanned(String data, Consumer<Banned> consumer) {
        if (!validIp.matcher(data).matches()) {
            AsyncScheduler.run(() -> {
                PlayerData playerData = BotService.getInstance().getPlayerService().getPlayer(data);
                if (playerData != null && playerData.getLastIp() != null)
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
