/*
 * Reports whether a permission is granted, and offers known permission names for tab completion.
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.PermissionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BCheckPermCommand extends BungeeCommand {
    @Autowired
    PermissionService permissionService;
    public BCheckPermCommand() {
        super("bcheckperm", "drasavel.libs.command.checkperm");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return permissionService.getKnownPermissions();
    }

    @Override
    public void execute(CommandEvent event) {
        String perm = event.arg(0);

        // Sends both the session's and the raw sender's hasPermission results, as "true" or
        // "false", so the two checks can be compared.
        event.getSession().sendTranslation("check_perm", "{result_session}", String.valueOf(event.getSession().hasPermission(perm)), "{result_sender}", String.valueOf(event.getSender().hasPermission(perm)));
    }
}
