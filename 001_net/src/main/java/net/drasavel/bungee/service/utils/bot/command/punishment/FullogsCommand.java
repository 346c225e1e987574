/*
 * Collects a player's logged events, uploads them as a paste and replies with the paste link. The
 * target player comes from the first forwarded message or, failing that, from the first argument,
 * and an optional "-h" flag asks for the link in the current conversation. The player lookup is
 * callback-based, and the query, paste upload and replies run on AsyncScheduler, so execute
 * returns before any reply is sent. Where the link goes depends on admin status with "-h", a
 * trusted-chat property and the bot platform.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.DiscordBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.objects.Chat;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;
import net.drasavel.core.service.playerlogger.DefaultPlayerLoggerService;
import net.drasavel.core.util.PasteUtils;

import org.jooq.Record;
import org.jooq.Result;

public class FullogsCommand extends BotCommand {

    /**
     * Passes the permission key to BotCommand and sets its link and chat flags.
     */
    public FullogsCommand() {
        super("drasavel.bot.command.fullogs");
        setShouldLink(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer sender, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // Forwarded messages take precedence over arguments. With a forward, args[0] is only
        // checked for "-h", so "fullogs -h" targets the forwarded author and replies here.
        if (!message.getForwardedMessages().isEmpty()) {
            BotService.getInstance().getPlayerDataByNetwork(botApi, message.getForwardedMessages().get(0).getPlayerId(),
                playerData -> fullogs(botApi, sender, playerData, args.length == 1 && args[0].equalsIgnoreCase("-h"), peerId, message));
            return;
        }
        // Without a forward, one or two arguments are accepted, a player name and then an optional
        // "-h". Any other count sends the stats help text.
        if (args.length == 0 || args.length > 2) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.stats.help", sender.getLang()));
            return;
        }
        BotUtils.getPlayerData(args[0],
            playerData -> fullogs(botApi, sender, playerData, args.length > 1 && args[1].equalsIgnoreCase("-h"), peerId, message));
    }

    private void fullogs(Bot botApi, BotPlayer sender, PlayerData playerData, boolean here, long peerId, BotMessage message) {
        // The lookup callbacks can supply null when no player matches, so the error is sent before
        // any async work starts.
        if (playerData == null) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", sender.getLang()));
            return;
        }
        int id = playerData.getId();
        // The chat and name are read on the calling thread and captured by the async task.
        Chat chat = BotService.getInstance().getChatById((int) message.getChatId());
        String name = playerData.getName();
        AsyncScheduler.run(() -> {
            // Fetches the rows inside the hour window given by the two bound parameters, oldest
            // first, through the slave connection.
            Result<Record> records =
                    SQL.getSlaveJooq().fetch("SELECT `server_id`, `time`, `info` FROM `player_logs` WHERE (`time` < NOW() - INTERVAL ? HOUR) AND (`time` > NOW() - INTERVAL ? HOUR) AND `player_id`=? ORDER BY `time`",
                            0, 666, id);
            StringBuilder list = new StringBuilder();
            list.append("§eEvents by player '").append(name).append("':\n");
            records
                    .map(DefaultPlayerLoggerService.logMapper)
                    .forEach(list::append);
            String paste = PasteUtils.paste("DrasaVel Bot by Orwin v" + "1.9.4",
                    "Events by player " + name,
                    list.toString());

            // An admin who passed "-h" gets the link where the command was sent, skipping the chat
            // checks below.
            if (sender != null && sender.isAdmin() && here) {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.fullogs.result", sender.getLang(), "%name%", name, "%link%", paste));
                return;
            }
            // From a chat, a trusted chat gets the link in place. Any other chat except one
            // specific Discord peer gets a notice, and the link goes privately to the sender's
            // player id.
            if (message.isFromChat()) {
                if (chat != null && chat.getProperties().get("trusted", false)) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.fullogs.result", sender.getLang(), "%name%", name, "%link%", paste));
                    return;
                }
                if (!(botApi instanceof DiscordBot) || peerId != 745436605153804359L) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.fullogs.pm", sender.getLang()));
                    botApi.sendMessage(message.getPlayerId(), Message.getTranslation("bot.command.fullogs.result", sender.getLang(), "%name%", name, "%link%", paste));
                    return;
                }
            }
            // Reached by messages not from a chat and by that excepted Discord peer.
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.fullogs.result", sender.getLang(), "%name%", name, "%link%", paste));
        });
    }
}
