/*
 * Base class for bot commands. dispatchCommand runs a fixed chain of checks before calling the
 * subclass's execute: ignore list, chat-only, private-only, linked account, admin, then an
 * asynchronous permission lookup. Each failed check sends an error to the peer and stops, except
 * the ignore-list check, which stops silently. Subclasses set the flags in their constructor.
 * Exceptions from execute are turned into a stack-trace message in the chat.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.PlayerData;

import org.apache.commons.lang3.StringUtils;

public abstract class BotCommand {

    /**
     * All four flags default to false, so a command with no setters runs in any context and for
     * unlinked users.
     */
    private boolean shouldLink = false;

    private boolean shouldAdmin = false;

    private boolean shouldChat = false;

    private boolean shouldPm = false;

    /**
     * The no-argument constructor leaves this null, and a null permission never blocks execution.
     */
    private String permission;

    public BotCommand(String permission) {
        this.permission = permission;
    }

    public void dispatchCommand(BotMessage message, BotPlayer botPlayer, String[] args, Bot botApi) {
        long peer = message.getPeerId();

        long playerId = message.getPlayerId();
        // Ignored users are dropped first and get no reply at all.
        if (BotService.getInstance().isBlacklisted((int) playerId)) return;

        // If a command set both shouldChat and shouldPm, one of these two checks would reject
        // every message.
        if (!message.isFromChat() && shouldChat) {
            botApi.sendMessage(peer, "⛔ Произошла ошибка\n\n" +
                    "Эту команду можно использовать только в беседе\n\n" +

                    "⛔ An error occurred\n\n" +
                    "This command can only be used in a guild/conversation.");
            return;
        }

        if (message.isFromChat() && shouldPm) {
            botApi.sendMessage(peer, "⛔ Произошла ошибка\n\n" +
                    "Эту команду можно использовать только в ЛС бота\n\n" +

                    "⛔ An error occurred\n\n" +
                    "This command can only be used in bot's private messages.");
            return;
        }

        // The error text depends on whether the sender has linked accounts but no main one chosen,
        // or none at all.
        if (botPlayer == null && shouldLink) {
            if (BotService.getInstance().hasLinkedAccounts((int) playerId)) {
                botApi.sendMessage(peer, "⛔ Произошла ошибка\n\n" +
                        "У вас не выбран основной аккаунт, выберите его:\n" +
                        "Напишите в лс бота \"аккаунт основа <ник>\"");
            } else {
                botApi.sendMessage(peer, "⛔ Произошла ошибка\n\n" +
                        "Ваш аккаунт не зарегистрирован в системе\n" +
                        "Используй /привязать [свой ник в игре] в ЛС бота\n\n" +

                        "⛔ An error occurred\n\n" +
                        "Your account isn't registered in the system.\n" +
                        "Use /link [nickname] in Bot LM");
            }
            return;
        }

        // Placed after the link check, so a command with shouldLink never reaches isAdmin with a
        // null player.
        if (!BotService.getInstance().isAdmin(botPlayer) && shouldAdmin) {
            botApi.sendMessage(peer, "⛔ Произошла ошибка\n\n" +
                    "Ваш аккаунт не имеет полномочий для выполнения данной команды");
            return;
        }

        // Without a linked player the permission lookup gets null player data.
        PlayerData playerData = botPlayer == null ? null : botPlayer.getPlayerData();

        // execute and its error handling run only from inside this callback, once BotUtils
        // supplies the permission result.
        BotUtils.getPermBySession(playerData, permission, result -> {
            if (!result && permission != null) {
                botApi.sendMessage(peer, "⛔ Произошла ошибка\n\n" +
                        "Ваш аккаунт не имеет полномочий для выполнения данной команды");
                return;
            }

            try {
                execute(botPlayer, message, args, botApi);
            } catch (Exception e) {
                e.printStackTrace();
                StringBuilder error = new StringBuilder("Произошла ошибка, команда " + message.getBody() + " от @id" + message.getPlayerId() + " \n");
                error.append(e.getClass().getName());
                if (e.getMessage() != null) {
                    error.append(": ").append(e.getMessage());
                }
                // The limit check uses post-increment: the check before frame k compares k−1
                // against 24, so up to 26 frames are listed, and the note is added after the 26th.
                int limit = 0;

                for (StackTraceElement element : e.getStackTrace()) {
                    String elem = element.toString();
                    // Frames from the project's own packages are marked "§c", and other frames are
                    // marked "§7".
                    if (StringUtils.contains(elem, "net.drasavel") || StringUtils.contains(elem, "ru.dante")) {
                        error.append("\n§c at    ").append(element);
                    } else {
                        error.append("\n§7 at    ").append(element);
                    }
                    if (limit++ > 24) {
                        error.append("\n§7(Ну там еще ошибки...)");
                        break;
                    }
                }
                botApi.sendMessage(peer, error.toString());
            }
        });
    }

    public abstract void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi);

    /**
     * Leaves permission null, so only the flags gate commands built this way.
     */
    public BotCommand() {
    }

    public void setShouldLink(boolean shouldLink) {
        this.shouldLink = shouldLink;
    }

    public void setShouldAdmin(boolean shouldAdmin) {
        this.shouldAdmin = shouldAdmin;
    }

    public void setShouldChat(boolean shouldChat) {
        this.shouldChat = shouldChat;
    }

    public void setShouldPm(boolean shouldPm) {
        this.shouldPm = shouldPm;
    }

}
