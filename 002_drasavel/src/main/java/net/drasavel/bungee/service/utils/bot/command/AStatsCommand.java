/*
 * Answers a staff bot command that reports account details for one named player. execute requires
 * exactly one argument and passes the name to BotUtils.getPlayerData, whose callback runs
 * adminInfo with the looked-up data; execute itself replies with a status line right away.
 * adminInfo builds a multi-line report from the display-name, online-player, last-server, server
 * and bot-player services held by the BotService singleton. It then picks where to send the
 * report, based on whether the message came from a chat and whether that chat is marked trusted.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.objects.Chat;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerData;

public class AStatsCommand extends BotCommand {
    /**
     * Registers the command under the astats permission string and turns on the linking flag of
     * BotCommand.
     */
    public AStatsCommand() {
        super("drasavel.bot.command.astats");
        setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        // Only exactly one argument, the player name, is accepted; zero words or two or more words
        // get the usage message and stop here.
        if (args.length != 1) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n" +
                    "\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/stats <ник или перешлите сообщение>");
            return;
        }

        final String name = args[0];

        // The lookup result arrives through a callback, so adminInfo may run after the reply on
        // the next line has already gone out. The sender's own PlayerData is passed along for the
        // language of the not-found message.
        BotUtils.getPlayerData(args[0], targetData -> adminInfo(botApi, targetData, botPlayer.getPlayerData(), peerId, message));
        botApi.sendMessage(peerId,"В разработке");
    }

    private void adminInfo(Bot botApi, PlayerData targetData, PlayerData playerData, long peerId, BotMessage message) {
        // A null result means no player matched the name, and the error is translated into the
        // caller's language, not the target's.
        if (targetData == null) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", playerData.getLang()));
            return;
        }

        // The chat id is narrowed to int for the chat registry; the chat may be null, which the
        // delivery branch below checks before reading its properties.
        final Chat chat = BotService.getInstance().getChatById((int) message.getChatId());

        // The report language is fixed to Russian whatever either player's own setting is.
        final Lang lang = Lang.RU;
        final String name = BotService.getInstance().getDisplayNameService().getDisplayName((targetData.getId()));

        StringBuilder info = new StringBuilder("Инфа о Персонале: ");
        info.append("\n● Ник: ").append(name);
        info.append("\n● Идентификатор: ").append(targetData.getId());
        // Elapsed milliseconds since the stored timestamp are negated and then divided by 1000
        // before formatting, e.g. a last login 120000 ms ago is passed as -120.
        info.append("\n● Последний вход: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - targetData.getLastOnline()) / 1000, lang));
        info.append("\n● Регистрация: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - targetData.getRegistration()) / 1000, lang));
        info.append("\n● Наиграно: ").append(TimeUtils.displayHour(targetData.getSecondsOnline(), lang));
        info.append("\n● Онлайн за 3 дня: ").append("");
        info.append("\n● Онлайн за 7 дней: ").append("");
        info.append("\n● Онлайн за 30 дней: ").append("");
        info.append("\n● Выдано наказаний за 30 дней: ").append("");
        info.append("\n● Ответов на репорт за 30 дней: ").append("");
        // A non-null entry from the online service means the player is connected now, so the
        // current server and proxy are shown. Otherwise the last recorded server id is resolved,
        // falling back to unknown when no server has that id.
        final OnlinePlayer result = BotService.getInstance().getOnlinePlayerService().getPlayer(targetData.getId());
        if (result != null) {
            info.append("\n● Онлайн на: ").append(result.getBukkitServerName());
            info.append("\n● Прокси: ").append(result.getBungeeServerName());
        } else {
            final int lastServer = BotService.getInstance().getLastServerService().getLastServer(targetData.getId());
            final BukkitServer server = BotService.getInstance().getBukkitServerService().getServer(lastServer);
            info.append("\n● Последний сервер: ").append(server == null ? "unknown" : server.getName());
        }
        final BotPlayer targetBotPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
        // A VK id of 0 is treated as not linked and left out of the report.
        if (targetBotPlayer != null && targetBotPlayer.getVk() != 0) {
            info.append("\n● VK: @id").append(targetBotPlayer.getVk());
        }

        // In untrusted chats the info goes to the sender's private messages instead
        if (message.isFromChat()) {
            // Only a chat found in the registry whose trusted property is true gets the report in
            // place; the property defaults to false when it is absent.
            if (chat != null && chat.getProperties().get("trusted", false))
                botApi.sendMessage(peerId, info.toString());
            else {
                botApi.sendMessage(peerId, "Информация конфиденциальна и будет отправлена вам в лс. 😏");
                botApi.sendMessage(message.getPlayerId(), info.toString());
            }
        } else
            botApi.sendMessage(peerId, info.toString());
    }
}
