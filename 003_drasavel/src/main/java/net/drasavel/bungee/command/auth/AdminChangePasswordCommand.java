/*
 * Handles an admin command that sets a new password for a player given by name. After the argument
 * check, the player's data arrives through a callback. Inside it the password is validated and
 * stored. The logout hook then kicks the player if they have a live session and confirms to the
 * sender. Staff are notified off the calling thread with the actor's name and the player's display
 * name.
 */
package net.drasavel.bungee.command.auth;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.md_5.bungee.BungeeCord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdminChangePasswordCommand extends BungeeCommand {


    @Autowired
    private SessionService sessionService;
    @Autowired
    private DisplayNameService displayNameService;
    @Autowired
    private BotService botService;

    public AdminChangePasswordCommand() {
        super("adminchangepassword", "drasavel.libsbungee.command.adminchangepassword", "adminchangepass");
    }

    @Override
    public void execute(CommandEvent event) {
        // Both the player name and the new password are required; with fewer than two arguments
        // only the usage line is sent and nothing else runs.
        if (event.size() < 2) {
            event.getSender().sendMessage("§4/adminchangepassword [игрок] [новый пароль] §7- сменить пароль игроку");
            return;
        }
        String name = event.arg(0);
        char[] newPass = event.arg(1).toCharArray();

        event.getPlayerData(name, playerData -> {
            if (playerData == null) {
                event.getSender().sendMessage("§cИгрока с ником " + name + " никогда не было на сервере.");
                return;
            }
            // Looked up before the change so the logout callback can kick the player; it is null
            // when the player has no live session, and then only the confirmation is sent.
            Session session = Session.getSession(playerData.getId());
            // A non-null result is an error key and stops the change before anything is stored;
            // the sender receives that key prefixed with "key:".
            String errorKey = sessionService.getAuthManager().isValidPassword(newPass);
            if (errorKey != null) {
                event.getSender().sendMessage("key:" + errorKey);
                return;
            }
            sessionService.getAuthManager().setPassword(playerData.getId(), newPass);

            LogoutCommand.enableLogout(playerData.getId(), () -> {
                if (session != null)
                    PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("logout.kick", session.getLang()));
                event.getSender().sendMessage("§aПароль игроку " + playerData.getName() + " успешно изменен.");
            });

            String who;
            // The console has no session, so it is named CONSOLE; any other sender is treated as a
            // player and named from its session.
            if (event.getSender().equals(BungeeCord.getInstance().getConsole())) {
                who = "CONSOLE";
            } else {
                who = event.getSession().getName();
            }
            // The display-name lookup and the staff message run on the async scheduler, after the
            // password has already been set.
            AsyncScheduler.run(() -> {
                String display = displayNameService.getDisplayName(playerData.getId());
                botService.sendMessageStaffAdmins(who + " сменил пароль игроку " + display);
            });
        });
    }
}
