/*
 * Command bound to one CommandChat. With no arguments it shows help, and "on" or "off" switch
 * whether the player sees that chat. Any other text is published as a message. Toggling and
 * publishing are handed to AsyncScheduler.run. Publishing needs the write permission if one is
 * set, the chat turned on for the sender, and a current server whose name fully matches the chat's
 * pattern. A successful send starts the configured cooldown. Tab completion offers "on" and "off"
 * plus global player names.
 */
package net.drasavel.bungee.service.commandchat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.connection.Server;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class CommandChatCommand extends BungeeCommand {
    /**
     * Offered only while the first argument is being typed.
     */
    private static final List<String> tabArgs = Arrays.asList("off", "on");
    private final CommandChat chat;
    private final CommandChatService commandChatService;

    public CommandChatCommand(CommandChat chat, CommandChatService commandChatService) {
        // No permission is passed to the parent; writing is checked in execute against the chat's
        // write permission. The alias list must be non-null for toArray.
        super(chat.getCommandName(), null, chat.getCommandAliases().toArray(new String[0]));
        this.chat = chat;
        this.commandChatService = commandChatService;
    }

    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        List<String> names = event.getGlobalPlayers();
        // One argument means the first word is being completed, e.g. "/x o" gets "off", "on" and
        // then every player name.
        if (event.size() == 1) {
            List<String> argsAndNames = new ArrayList<>(tabArgs.size() + names.size());
            argsAndNames.addAll(tabArgs);
            argsAndNames.addAll(names);
            return argsAndNames;
        }
        return names;
    }

    @Override
    public void execute(CommandEvent event) {
        Session session = event.getSession();
        // Resolved once for the session's language and used by every reply below.
        String chatDisplayName = Message.executeMBL(chat.getDisplayName(), session.getLang());
        // Если команда была вызвана без аргументов
        if (event.size() == 0) {
            // Отправка справки
            session.sendTranslationOrDefault(
                    "command.chat.help",
                    "&2Чат {chat.name} &6▸ &fПомощь:\n" +
                            "&6 /{chat.command} off &f- выключить отображение сообщений этого чата.\n" +
                            "&6 /{chat.command} on &f- включить отображение сообщений этого чата.\n" +
                            "&6 /{chat.command} [сообщение] &f- отправить сообщение в этот чат.",
                    "{chat.name}", chatDisplayName,
                    "{chat.command}", chat.getCommandName());
        } else {
            AsyncScheduler.run(() -> {
                if (event.has(0, "on")) {
                    // Saved by session id and chat name, so the setting is per player and per
                    // chat.
                    commandChatService.setEnabledCommandChat(session.getId(), chat.getName(), true);
                    session.sendTranslationOrDefault(
                            "command.chat.enabled",
                            "&2{chat.name} &6▸ &fЧат {chat.name} &6включен&f.",
                            "{chat.name}", chatDisplayName);
                } else if (event.has(0, "off")) {
                    commandChatService.setEnabledCommandChat(session.getId(), chat.getName(), false);
                    session.sendTranslationOrDefault(
                            "command.chat.disabled",
                            "&2{chat.name} &6▸ &fЧат {chat.name} &6выключен&f. Чтобы включить обратно, введите - &6/{chat.command} on",
                            "{chat.name}", chatDisplayName,
                            "{chat.command}", chat.getCommandName());
                } else {
                    // A null or blank write permission lets anyone write; players lacking a set
                    // permission get the chat's own configured message, not a translation.
                    if (StringUtils.isNotBlank(chat.getWritePermission()) && !session.hasPermission(chat.getWritePermission())) {
                        session.getPlayer().sendMessage(chat.getNotPermissionMessage());
                        return;
                    }
                    // A player who turned the chat off cannot write to it either until they use
                    // "on".
                    if (!commandChatService.isEnabledCommandChat(session, chat.getName())) {
                        session.sendTranslationOrDefault(
                                "command.chat.disabled",
                                "&2{chat.name} &6▸ &fЧат {chat.name} &6выключен&f. Чтобы включить обратно, введите - &6/{chat.command} on",
                                "{chat.name}", chatDisplayName,
                                "{chat.command}", chat.getCommandName());
                        return;
                    }
                    Server server = session.getPlayer().getServer();
                    // matches() needs the whole server name to fit, e.g. "survival.*" accepts
                    // "survival2" but not "hub-survival"; a player with no current server gets the
                    // unsupported reply.
                    if (server != null && chat.getServerNamePattern().matcher(server.getInfo().getName()).matches()) {
                        // Публикуем сообщение в чат
                        String message = event.joinArguments(0);
                        boolean hasSent = commandChatService.publishCommandChatMessage(session, chat, message);
                        // The cooldown applies only after a successful publish and only for a
                        // positive limit, e.g. 3000 passes 3000 ms; zero or less sets none.
                        if (hasSent && chat.getLimitMilliseconds() > 0) {
                            event.setNextUseAfter(chat.getLimitMilliseconds());
                        }
                    } else {
                        session.sendTranslationOrDefault(
                                "command.chat.unsupported.server",
                                "&2{chat.name} &6▸ &fЧат {chat.name} не поддерживается на этом сервере.",
                                "{chat.name}", chatDisplayName,
                                "{chat.command}", chat.getCommandName());
                    }
                }
            });
        }
    }
}
