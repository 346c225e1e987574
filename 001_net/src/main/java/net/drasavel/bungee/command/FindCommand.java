/*
 * Tells the sender which server a named player is on. execute resolves the name to player data
 * through CommandEvent.getPlayerData. Then, on AsyncScheduler, it asks OnlinePlayerService for the
 * OnlinePlayer with that id. A hit produces a translated location line plus a hover-and-click
 * component; a miss sends a not-found message key.
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.bungee.util.chatcomponent.Click;
import net.drasavel.bungee.util.chatcomponent.Hover;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;

import org.springframework.stereotype.Component;

@Component
public class FindCommand extends BungeeCommand {

    private final OnlinePlayerService onlinePlayerService;

    public FindCommand(OnlinePlayerService onlinePlayerService) {
        super("find", "drasavel.libsbungee.command.find");
        this.onlinePlayerService = onlinePlayerService;
    }

    @Nullable
    @Override
    public Collection<String> tab(CommandEvent event) {
        return event.getGlobalPlayers();
    }

    @Override
    public void execute(CommandEvent event) {
        // The player name is read from args[0], so one argument is required.
        event.requireSize(1);

        event.getPlayerData(event.arg(0), (playerData) -> AsyncScheduler.run(() -> {
            OnlinePlayer result = onlinePlayerService.getPlayer(playerData.getId());
            // A null result from getPlayer selects the not-found message.
            if (result != null) {
                ChatComponent component = new ChatComponent();

                component.addText(Message.getTranslation("игрок.на.сервере", event.getSenderLang(), "{player}", result.getName(), "{server}", result.getBukkitServerName(), "{proxy}", result.getBungeeServerName()));
                // The clickable part runs "/bungeechat /server <bukkit server>" for the viewer;
                // its label and hover text are translated into the sender's language.
                component.addText(Message.getTranslation("find.hover.tp", event.getSenderLang()), Hover.show_text, Message.getTranslation("find.hover.text", event.getSenderLang()), Click.run_command, "/bungeechat /server " + result.getBukkitServerName());
                component.send(event.getSender());
            } else {
                event.getSender().sendMessage("key:error.игрок_не_найден");
            }
        }));
    }
}
