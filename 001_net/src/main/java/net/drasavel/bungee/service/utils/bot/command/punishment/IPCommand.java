/*
 * Bot command that lists the accounts seen on one IP address. An argument that matches the
 * dotted-quad pattern is used as the IP directly. Any other argument is treated as a player name:
 * it is resolved through BotUtils.getPlayerData, and that player's last IP is used instead. Both
 * paths end in sendAccounts, which loads players by IP, fetches their display names in one batch
 * and replies with a bulleted list.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;

/**
 * Аккаунты с одного айпи: ip <Ник или айпи>, для ника берется последний айпи игрока
 */
public class IPCommand extends BotCommand {

    public IPCommand() {
        super("drasavel.bot.command.ip");
        setShouldLink(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        if (args.length != 1) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\n"
                    + "правильное использование:\n" + "/ip <Ник или айпи>");
            return;
        }

        // A valid IP skips the player lookup entirely, and sendAccounts is handed to
        // AsyncScheduler.run instead of being called inline.
        if (validIp.matcher(args[0]).matches()) {
            AsyncScheduler.run(() -> sendAccounts(args[0], botApi, peerId));
            return;
        }

        BotUtils.getPlayerData(args[0], targetData -> {
            if (targetData == null) {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botPlayer.getLang()));
            } else if (targetData.getLastIp() == null) {
                botApi.sendMessage(peerId, "⛔ У игрока " + targetData.getName() + " нет известного айпи");
            } else {
                sendAccounts(targetData.getLastIp(), botApi, peerId);
            }
        });
    }

    private void sendAccounts(String ip, Bot botApi, long peerId) {
        List<PlayerData> players = BotService.getInstance().getPlayerService().getPlayersByIp(ip);
        if (players.isEmpty()) {
            botApi.sendMessage(peerId, "⛔ С айпи " + ip + " никто не заходил");
            return;
        }
        // Display names for all player ids are fetched in a single call. A player missing from the
        // returned map falls back to their plain name in the loop below.
        Map<Integer, String> names = BotService.getInstance().getDisplayNameService()
                .getDisplayNames(players.stream().map(PlayerData::getId).collect(Collectors.toList()));

        StringBuilder info = new StringBuilder("Аккаунты с айпи " + ip + " (" + players.size() + "):");
        for (PlayerData player : players) {
            info.append("\n● ").append(names.getOrDefault(player.getId(), player.getName()));
        }
        botApi.sendMessage(peerId, info.toString());
    }

    private static final Pattern validIp = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])(\\.(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])){3}$");
}
