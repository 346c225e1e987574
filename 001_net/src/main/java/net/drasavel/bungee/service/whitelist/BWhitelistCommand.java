/*
 * Routes the bwhitelist proxy command to WhiteListService: "add" and "remove" pass a player name,
 * while "on" and "off" switch whitelist enforcement. The component is created only when a
 * WhiteListService bean exists.
 */
package net.drasavel.bungee.service.whitelist;

import java.util.Collection;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@ConditionalOnBean(WhiteListService.class)
@Component
public class BWhitelistCommand extends BungeeCommand {


    private final WhiteListService whiteListService;

    public BWhitelistCommand(WhiteListService whiteListService) {
        // Registers the command under the name "bwhitelist", guarded by the permission node given
        // as the second argument.
        super("bwhitelist", "drasavel.libs.command.bwhitelist");
        this.whiteListService = whiteListService;
    }

    @Nullable
    @Override
    public Collection<String> tab(CommandEvent event) {
        // Offers no tab completions for any argument.
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        String[] args = event.getArgs();

        // A first argument that matches no case falls out of the switch, so nothing happens.
        switch (args[0]) {
            case "add": {
                event.requireSize(2);
                whiteListService.addToWhiteList(args[1]);
                return;
            }
            case "remove": {
                event.requireSize(2);
                whiteListService.removeFromWhiteList(args[1]);
                return;
            }
            case "on": {
                event.requireSize(1);
                whiteListService.setWhiteListEnable(true);
                return;
            }
            case "off": {
                event.requireSize(1);
                whiteListService.setWhiteListEnable(false);
                return;
            }
        }
    }

}
