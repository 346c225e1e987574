/*
 * Lists the proxy's servers as clickable chat entries, or moves the sending player to a named
 * server. A move is refused when the name is unknown, when the server denies access, or when the
 * player has an active ban entry in session metadata and lacks the bypass permission.
 */
package net.drasavel.bungee.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.bungee.util.chatcomponent.Click;
import net.drasavel.bungee.util.chatcomponent.Hover;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerConnectEvent;

import org.springframework.stereotype.Component;

@Component
public class ServerCommand extends BungeeCommand {

    /**
     * Set once in a static field at class initialization and used by tab completion and the name
     * lookup; the listing branch reads ProxyServer's servers directly instead.
     */
    private static final Map<String, ServerInfo> servers = ProxyServer.getInstance().getServers();

    public ServerCommand() {
        super("server",
                "drasavel.libs.command.server");
    }

    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        List<String> info = new ArrayList<>();
        servers.values().forEach(serverInfo -> info.add(serverInfo.getName()));
        return info;
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        if(event.getArgs().length == 0) {
            ChatComponent component = new ChatComponent(Message.getTranslation("сервера", event.getSenderLang()) + "\n");
            // Each entry shows the server name. Hovering shows the translated text with its player
            // count and MOTD, and clicking runs "/server <name>".
            ProxyServer.getInstance().getServers().values().forEach((serverInfo) -> component.addText("§6" + serverInfo.getName() + "§f, §6", Hover.show_text, Message.getTranslation("сервер", event.getSenderLang(), "%players%", String.valueOf(serverInfo.getPlayers().size()), "%motd%", serverInfo.getMotd()), Click.run_command, "/server " + serverInfo.getName()));
            component.send(event.getSender());
        } else {
            Session session = event.getSession();
            // The ban entry is read before the argument checks but used only after the server is
            // found and access is confirmed, so a banned player still sees the not-found or
            // no-permission reply first.
            PunishmentEntry punishmentEntry = session.getMetadata("banned");
            event.requireSize(1);

            String to = event.getArgs()[0];
            ServerInfo server = servers.get(to);
            if(server == null) {
                event.sendValueNotFound(to);
                return;
            }

            if(!server.canAccess(event.getPlayer())) {
                event.getSender().sendMessage("key:error.нет_прав");
                return;
            }

            if(punishmentEntry != null && !punishmentEntry.isEnd() && !session.hasPermission("drasavel.libs.ban.bypass")){
                // The remaining time is the end timestamp minus now, in whole seconds. For
                // example, an end 90,500 ms ahead passes 90 seconds to displaySecond.
                String expiration =  TimeUtils.displaySecond((punishmentEntry.getPunishmentDuration().getTime() - System.currentTimeMillis()) / 1000, session.getLang());
                event.getSender().sendMessage(Message.getTranslation("вы_забанены", event.getSenderLang(), "%cause%", punishmentEntry.getCause(), "%time%", expiration));
                event.getSender().sendMessage("key:2b2t.тюрьма");
                return;
            }

            // The reason COMMAND tells connect-event listeners that this switch came from a
            // command.
            event.getPlayer().connect(server, ServerConnectEvent.Reason.COMMAND);
        }
    }

}
