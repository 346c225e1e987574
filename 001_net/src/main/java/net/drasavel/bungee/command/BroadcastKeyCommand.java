/*
 * Broadcasts a message key, optionally with arguments, over the Redis channel "broadcastkey".
 * execute publishes either the bare key or the key, a separator character and the argument string.
 * The constructor subscribes to that same channel, so each instance splits received payloads and
 * passes them to MessageUtils.broadcast.
 */
package net.drasavel.bungee.command;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.api.CommandSender;

import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Component
public class BroadcastKeyCommand extends BungeeCommand {

    public BroadcastKeyCommand() {
        super("broadcastkey", "drasavel.broadcastkey", "bck", "bkey");

        // The subscription is registered in the constructor, so it is active as soon as Spring
        // creates the bean.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, string) -> {
            System.out.print("Приняли по каналу broadcastkey: " + string);
            // A payload without the separator is a bare key. Otherwise the argument string is
            // split on spaces into pairs: even positions act as keys, and underscores in the
            // following odd value become spaces unless that key is "{donater}". For example "{p}
            // A_B {donater} x_y" gives "{p}", "A B", "{donater}", "x_y".
            String[] components = string.split("☭");
            if (components.length == 1) {
                MessageUtils.broadcast(components[0]);
            } else {
                String[] args = components[1].split(" ");
                boolean donater = false;
                for (int i = 0; i < args.length; i++) {
                    if (i % 2 == 0) {
                        donater = args[i].equals("{donater}");
                    } else if (!donater) {
                        args[i] = args[i].replace('_', ' ');
                    }
                }
                MessageUtils.broadcast(components[0], args);
            }
        }, "broadcastkey");
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();

        // An empty joined argument string means no key was given, so only the usage line is sent.
        if (event.joinArguments(0).isEmpty()) {
            sender.sendMessage("Использование команды: /bkey [message] [args..]");
            return;
        }

        String key = event.arg(0);
        String args = event.joinArguments(1);

        // With no extra arguments the bare key is published, which the receiver routes to the
        // single-argument broadcast.
        if (args.isEmpty()) {
            AsyncScheduler.run(() -> {
                Redis.getJedis().publish("broadcastkey", key);
            });
            sender.sendMessage("Вы отправили сообщение " + key + " на весь сервер");
            System.out.println("Игрок " + sender.getName() + " отправил по каналу broadcastkey: " + key);
        } else {
            String string = key + "☭" + args;
            AsyncScheduler.run(() -> {
                Redis.getJedis().publish("broadcastkey", string);
            });
            sender.sendMessage("Вы отправили сообщение " + key + " на весь сервер");
            System.out.println("Игрок " + sender.getName() + " отправил по каналу broadcastkey: " + string);
        }
    }
}
