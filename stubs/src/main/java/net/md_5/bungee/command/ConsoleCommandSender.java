// Stand-in for the BungeeCord proxy class net.md_5.bungee.command.ConsoleCommandSender (not the real proxy),
// written for this project: the console; it has every permission and what it is sent is printed.
package net.md_5.bungee.command;

import java.util.Collection;
import java.util.Collections;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

public class ConsoleCommandSender implements CommandSender {
    private final BungeeCord bungee;

    public ConsoleCommandSender(BungeeCord bungee) {
        this.bungee = bungee;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        // Prints through the BungeeCord host with a "[console] " prefix, whereas the real proxy
        // writes the message unchanged to its logger at INFO level.
        bungee.print("[console] " + message);
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(BaseComponent.toLegacyText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(message.toLegacyText());
    }

    @Override
    public Collection<String> getGroups() {
        return Collections.emptySet();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException("Console may not have groups");
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException("Console may not have groups");
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException("Console has all permissions");
    }

    @Override
    public Collection<String> getPermissions() {
        return Collections.emptySet();
    }
}
