/*
 * Sends a private message from one player to another online player through ChatService and logs it
 * for both. The target name is resolved to PlayerData, then to an OnlinePlayer in a background
 * task. The message is rejected if the target is offline, is the sender, or, when the sender is
 * banned without bypass, is not on the 2b2t server. On success the sender's "last_message"
 * metadata is set to the target's name, which the reply command reads.
 */
package net.drasavel.bungee.command;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chat.ChatService;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerLoggerService;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TellCommand extends BungeeCommand {

    @Autowired
    private ChatService chatService;

    @Autowired
    private PlayerLoggerService serverLoggerService;

    @Autowired
    private OnlinePlayerService onlinePlayerService;

    public TellCommand() {
        super("tell", null, "m", "w", "лс", "pm", "msg");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return event.getGlobalPlayers();
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        String[] args = event.getArgs();
        CommandSender sender = event.getSender();
        Session session = Session.getSession((ProxiedPlayer) sender);

        // A target name and at least one word of text are required.
        if (args.length < 2) {
            session.sendTranslation("command.help.bungee.m");
            return;
        }

        // The exact name "Orwin" gets its own help text, and no message is sent.
        if (event.arg(0).equals("Orwin")) {
            session.sendTranslation("command.help.bungee.m.orwin");
            return;
        }

        event.getPlayerData(event.arg(0), playerData -> {
            AsyncScheduler.run(() -> {
                OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());

                if(player == null){
                    session.sendTranslation("error.игрок_не_найден");
                    return;
                }

                if (session.getId() == player.getId()) {
                    session.sendTranslation("нельзя_указывать_себя");
                    return;
                }

                // Banned players may only message players on the 2b2t server
                PunishmentEntry ban = session.getMetadata("banned");
                if (ban != null && !ban.isEnd() && !session.hasPermission("drasavel.libs.ban.bypass")) {
                    // A null server name is treated like any server other than 2b2t and is
                    // refused.
                    String server = player.getBukkitServerName();

                    if (server == null || !server.equals("2b2t")) {
                        session.sendTranslation("not_in_2b2t");
                        return;
                    }
                }

                // This is set only after every rejection above has returned, so it applies only to
                // a message that passes the checks; TimeUnit.SECONDS.toMillis(2) is 2000 ms.
                event.setNextUseAfter(TimeUnit.SECONDS.toMillis(2));
                event.getPlayerData(player.getName(), true, data -> {
                    session.removeMetadata("last_message");
                    session.setMetadata("last_message", player.getName());

                    // Everything from the second argument on forms the text, so "/m Bob see you
                    // later" gives "see you later".
                    String message = event.joinArguments(1);
                    if (session.hasPermission("drasavel.libs.chat.color")) {
                        // With the color permission, & becomes the Minecraft section sign, so
                        // "&ahi" is sent as "§ahi", which shows green.
                        message = StringUtils.replace(message, "&", "§");
                    }


                    // The text is logged twice: once under the sender's id as outgoing and once
                    // under the recipient's id as incoming.
                    serverLoggerService.log(session.getId(), "PM -> " + player.getName() + ": " + message);
                    chatService.sendPM(player.getId(), session.getId(), message);
                    serverLoggerService.log(player.getId(), "PM from " + session.getName() + ": " + message);
                });
            });
        });
    }

}
