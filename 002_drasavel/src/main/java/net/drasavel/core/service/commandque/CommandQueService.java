/*
 * Queues commands for players by inserting rows into the commands_que table. Each call returns at
 * once, and the insert runs on AsyncScheduler. The two helpers only fill in the target server:
 * this server's name, or the fixed BungeeCord name from Constants.
 */
package net.drasavel.core.service.commandque;

import java.util.logging.Logger;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;

import org.springframework.stereotype.Service;

@Service
public class CommandQueService {

    private static final Logger log = Logger.getLogger(CommandQueService.class.getName());

    /**
     * Добавить команду в очередь
     */
    public void addCommand(String playerName, String command, Integer type, String serverName) {
        // Values are bound to the ? placeholders in order, so the player name goes into the
        // player_id column.
        AsyncScheduler.run(() -> SQL.getJooq().execute("INSERT INTO `commands_que` (`player_id`, `command`, `type`, `server_name`) VALUES (?,?,?,?)", playerName, command, type, serverName));
    }

    /**
     * Добавить команду в очередь
     */
    public void addThisServerCommand(String playerName, String command, Integer type) {
        addCommand(playerName, command, type, ServerUtils.CURRENT_SERVER_NAME);
    }

    /**
     * Добавить команду в очередь для боунгис сервера
     */
    public void addBungeeCommand(String playerName, String command, Integer type) {
        addCommand(playerName, command, type, Constants.DEFAULT_BUNGEE_SERVER_NAME);
    }
}
