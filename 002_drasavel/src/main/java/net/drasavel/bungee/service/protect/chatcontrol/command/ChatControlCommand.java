/*
 * Handles the chatcontrol proxy command, which lets a permitted sender add or remove a word on the
 * chat control service's whitelist or blacklist and replies with a message key for each outcome.
 * The first argument picks the list, the second picks add or remove, and the word comes from the
 * remaining arguments. The command bean exists only when a ChatControlService bean is present, and
 * every list change goes through that service.
 */
package net.drasavel.bungee.service.protect.chatcontrol.command;

import java.util.Collection;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.protect.chatcontrol.ChatControlService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@ConditionalOnBean(ChatControlService.class)
@Component
public class ChatControlCommand extends BungeeCommand {

    @Autowired
    private ChatControlService chatControlService;

    public ChatControlCommand() {
        super("chatcontrol", "drasavel.permission.command.bungee.chatcontrol");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        // args[0] names the list and args[1] the action; any value other than whitelist/blacklist
        // or add/remove falls through every branch, and the sender gets no reply.
        String[] args = event.getArgs();
        event.requireSize(2);
        String word = event.joinArguments(2);

        // whitelist
        if (args[0].equals("whitelist")) {

            // add
            if (args[1].equals("add")) {

                // A word that is already on either list is refused, so add keeps the two lists
                // disjoint; the blacklist add below makes the same two checks in the opposite
                // order.
                if (chatControlService.isWhitelisted(word)) {
                    event.getSender().sendMessage("key:уже_в_белом_списке");
                    return;
                }

                if (chatControlService.isBlacklisted(word)) {
                    event.getSender().sendMessage("key:уже_в_черном_списке");
                    return;
                }

                chatControlService.addWhitelisted(word);
                event.getSender().sendMessage("key:слово_добавлено");
                return;
            }

            // remove
            else if (args[1].equals("remove")) {

                // Remove checks only its own list, so removing a whitelist word that is actually
                // on the blacklist reports it as absent and leaves the blacklist untouched.
                if (!chatControlService.isWhitelisted(word)) {
                    event.getSender().sendMessage("key:нет_в_белом_списке");
                    return;
                }

                chatControlService.removeWhitelisted(word);
                event.getSender().sendMessage("key:слово_удалено");
                return;
            }
        }

        // blacklist
        if (args[0].equals("blacklist")) {

            // add
            if (args[1].equals("add")) {

                if (chatControlService.isBlacklisted(word)) {
                    event.getSender().sendMessage("key:уже_в_черном_списке");
                    return;
                }

                if (chatControlService.isWhitelisted(word)) {
                    event.getSender().sendMessage("key:уже_в_белом_списке");
                    return;
                }

                chatControlService.addBlacklisted(word);
                event.getSender().sendMessage("key:слово_добавлено");
                return;
            }

            // remove
            else if (args[1].equals("remove")) {

                if (!chatControlService.isBlacklisted(word)) {
                    event.getSender().sendMessage("key:нет_в_черном_списке");
                    return;
                }

                chatControlService.removeBlacklisted(word);
                event.getSender().sendMessage("key:слово_удалено");
                return;
            }
        }
    }

}
