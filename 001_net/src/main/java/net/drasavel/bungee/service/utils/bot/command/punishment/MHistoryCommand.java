/*
 * Builds a report of the bans, mutes and kicks that a target player issued, and sends it to a bot
 * chat as a paste link. The target comes from the author of the first forwarded message, or else
 * from a single nickname argument. history, checkBan, checkMute and checkKick form a chain of
 * AsyncScheduler tasks that share one StringBuilder. Each step appends its header and rows, then
 * starts the next step, so the sections always appear in that order. Only checkKick uploads the
 * text and replies to the chat.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.ChatComponentUtils;
import net.drasavel.core.util.PasteUtils;

import org.jooq.Record;
import org.jooq.Result;

public class MHistoryCommand extends BotCommand {

    public MHistoryCommand() {
        super("drasavel.bot.command.mhistory");
        setShouldLink(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer botUser, BotMessage message, String[] args, Bot botApi) {
        // The peer id is captured here so the asynchronous callbacks below can reply to the same
        // chat.
        long peerId = message.getPeerId();
        // A forwarded message takes priority, and any arguments are then ignored.
        if (!message.getForwardedMessages().isEmpty()) {
            // The target is looked up by the network id of the first forwarded message's author.
            // The callback moves onto AsyncScheduler before any further work is done.
            BotService.getInstance().getPlayerDataByNetwork(botApi, message.getForwardedMessages().get(0).getPlayerId(), targetData -> AsyncScheduler.run(() -> {
                if (targetData == null) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botUser.getLang()));
                } else {
                    history(targetData, botApi, peerId);
                }
            }));
            // Without this return, a forwarded-message request would also run the argument check
            // and get an error reply.
            return;
        }

        // When nothing is forwarded, exactly one argument, the nickname, is accepted.
        if (args.length != 1) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/mhistory <Ник или перешлите сообщение>");
            return;
        }

        // A null result means no registered player has this nickname.
        BotUtils.getPlayerData(args[0], targetData -> AsyncScheduler.run(() -> {
            if (targetData == null) {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botUser.getLang()));
            } else {
                history(targetData, botApi, peerId);
            }
        }));
    }

    private void history(PlayerData targetData, Bot botApi, long peerId) {
        AsyncScheduler.run(() -> {
            String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
            StringBuilder info = new StringBuilder("§7Наказания: ");
            // The new builder is handed down the whole chain, and each step appends to it in turn.
            checkBan(info, targetData, name, botApi, peerId);
        });
    }

    private void checkBan(StringBuilder info, PlayerData playerId, String name, Bot botApi, long peerId) {
        // The header is appended before the query task starts, so the rows always follow their own
        // header.
        info.append("\n  §7§c● §7Баны:");
        AsyncScheduler.run(() -> {
            // The filter is on banned_by, so this lists bans the target gave to others, not bans
            // they received.
            final Result<Record> ban = SQL.getJooq().fetch("SELECT `player_id`, `banned_by`, `cause`, `time`, `expires_on`, `player_ip` FROM `punishments_history` WHERE banned_by=? AND `type`=\"ban\"", playerId.getId());
            // An empty result still continues the chain, so the mute and kick sections are always
            // produced.
            if (ban.size() == 0) {
                info.append("\n    §7Игрок не выдавал банов");
                checkMute(info, playerId, name, peerId, botApi);
            } else {
                // Display names for all punished player ids are fetched in one batch, then looked
                // up per row.
                final Map<Integer, String> names = BotService.getInstance().getDisplayNameService().getDisplayNames(ban.map(recordBan -> recordBan.get("player_id", int.class)));
                ban.forEach(recordBan -> {
                    long time = recordBan.get("time", Timestamp.class).getTime();
                    Date date = new Date(time);
                    // A fresh SimpleDateFormat is built for each row and uses the JVM default time
                    // zone.
                    SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    long expires_on = recordBan.get("expires_on", Timestamp.class).getTime();
                    // A non-null player_ip marks an IP ban. The duration is (expires_on - time) /
                    // 1000 seconds. For example, time 1,000,000 ms and expires_on 4,600,000 ms
                    // give 3600 seconds, which displaySecond renders in Russian.
                    info.append("\n    [").append(formattedDate.format(date)).append("] ").append(recordBan.get("player_ip", String.class) == null ? "§7Бан игроку " : "§7IP бан игроку ").append(names.get(recordBan.get("player_id", int.class))).append(" §7за ").append(recordBan.get("cause", String.class)).append(" §7на ").append(TimeUtils.displaySecond(-(time - expires_on) / 1000L, Lang.RU));
                });
                // The mute step starts only after every ban row has been appended.
                checkMute(info, playerId, name, peerId, botApi);
            }
        });
    }

    private void checkMute(StringBuilder info, PlayerData playerId, String name, long peerId, Bot botApi) {
        info.append("\n  §7§c● §7Муты:");
        AsyncScheduler.run(() -> {
            // This is the same query as for bans, but with type "mute".
            final Result<Record> mute = SQL.getJooq().fetch("SELECT `player_id`, `banned_by`, `cause`, `time`, `expires_on`, `player_ip` FROM `punishments_history` WHERE banned_by=? AND `type`=\"mute\"", playerId.getId());
            if (mute.size() == 0) {
                info.append("\n    §7Игрок не выдавал мутов");
                checkKick(info, playerId, name, peerId, botApi);
            } else {
                final Map<Integer, String> names = BotService.getInstance().getDisplayNameService().getDisplayNames(mute.map(recordBan -> recordBan.get("player_id", int.class)));
                mute.forEach(recordMute -> {
                    long time = recordMute.get("time", Timestamp.class).getTime();
                    Date date = new Date(time);
                    SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    long expires_on = recordMute.get("expires_on", Timestamp.class).getTime();
                    // The mute duration is computed the same way as the ban duration.
                    info.append("\n    [").append(formattedDate.format(date)).append("] ").append("§7Мут игроку ").append(names.get(recordMute.get("player_id", int.class))).append(" §7за ").append(recordMute.get("cause", String.class)).append(" §7на ").append(TimeUtils.displaySecond(-(time - expires_on) / 1000L, Lang.RU));
                });
                // The mute step hands off to the kick step, which ends the chain.
                checkKick(info, playerId, name, peerId, botApi);
            }
        });
    }

    private void checkKick(StringBuilder info, PlayerData playerId, String name, long peerId, Bot botApi) {
        info.append("\n  §7§c● §7Кики:");
        AsyncScheduler.run(() -> {
            // Kicks have no time or expiry columns, so their rows show only the player and the
            // cause.
            final Result<Record> kick = SQL.getJooq().fetch("SELECT `player_id`, `banned_by`, `cause`, `player_ip` FROM `punishments_history` WHERE banned_by=? AND `type`=\"kick\"", playerId.getId());
            if (kick.size() == 0) {
                info.append("\n    §7Игрок никого не кикал");
                // This is the end of the chain. Color codes are stripped from the text, the text
                // is uploaded, and the returned link is sent to the peer.
                String bin = PasteUtils.paste("DrasaVel Bot by Nemo v" + "1.9.4", "История наказаний игрока " + name, ChatComponentUtils.removeColors(info.toString()));
                botApi.sendMessage(peerId, "Держи историю наказаний игрока " + name + ": " + bin);
            } else {
                final Map<Integer, String> names = BotService.getInstance().getDisplayNameService().getDisplayNames(kick.map(recordBan -> recordBan.get("player_id", int.class)));
                // Each kick row names the kicked player through the batched display-name map.
                kick.forEach(recordKick -> info.append("\n    §7Кик игроку ").append(names.get(recordKick.get("player_id", int.class))).append(" §7за ").append(recordKick.get("cause", String.class)));
                String bin = PasteUtils.paste("DrasaVel Bot by Nemo v" + "1.9.4", "История наказаний игрока " + ChatComponentUtils.removeColors(name), ChatComponentUtils.removeColors(info.toString()));
                botApi.sendMessage(peerId, "Держи историю наказаний игрока " + name + ": " + bin);
            }
        });
    }
}
