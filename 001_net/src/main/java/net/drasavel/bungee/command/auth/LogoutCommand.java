/*
 * Logs a player out by recording their id in the player_logout table and then kicking them.
 * AdminChangePasswordCommand reuses enableLogout.
 */
package net.drasavel.bungee.command.auth;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.SQL;

import org.springframework.stereotype.Component;

@Component
public class LogoutCommand extends BungeeCommand {

    public LogoutCommand() {
        super("logout", null);
    }

    @Override
    public void execute(CommandEvent event) {

        event.requireSenderPlayer();

        // Premium accounts are refused before anything is written.
        if (event.getSession().getPlayerData().isPremium()) {
            event.getSender().sendMessage("key:доступно.только.по.паролю");
            return;
        }

        enableLogout(event.getSession().getId(), () -> PlayerUtils.disconnect(event.getSession().getPendingConnection(), Message.getTranslation("logout.kick", event.getSession().getLang())));
    }

    /**
     * done runs in the same async task after the statement, so callers such as the kick act only
     * once the row is written; if execute throws, done is never reached.
     */
    public static void enableLogout(int playerId, Runnable done) {
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("REPLACE INTO `player_logout` (`player_id`) VALUES (?)", playerId);
            done.run();
        });
    }
}
