/*
 * Handles the reprimand command in group chats: it adds a reprimand to a player, takes one away by
 * id, or lists all of a player's reprimands. The target player comes either from the sender of the
 * first forwarded message or from a nickname argument, which shifts every later argument one place
 * to the right. In both modes the player is looked up through a callback, and inside it the code
 * loads that player's reprimands, keeps those with an active flag of 1, resolves a display name
 * and then branches on the action word in args[0]. Three active reprimands is the ceiling used in
 * every reply.
 */
package net.drasavel.bungee.service.bot.command;

import java.util.List;
import java.util.stream.Collectors;

import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.bungee.service.bot.objects.Reprimand;

public class ReprimandCommand extends BotCommand {

    /**
     * The permission string and the link, admin and chat flags are handed to BotCommand at
     * construction, before any execute call.
     */
    public ReprimandCommand() {
        super("drasavel.bot.command.reprimand");
        this.setShouldLink(true);
        this.setShouldAdmin(true);
        this.setShouldChat(true);
    }

    @Override
    @SuppressWarnings("Duplicates")
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        // Every reply, including errors, goes back to this peer id.
        long peerId = message.getPeerId();

        // Private messages are turned away with an error and nothing else runs.
        if (!message.isFromChat()) {
            botApi.sendMessage(peerId, "⛔ Эту команду можно использовать только в беседах");
            return;
        }

        // Forwarded mode: the target is the author of the first forwarded message, so args[0] is
        // the action and any reason or id starts at index 1; only the action word is required
        // here.
        if (!message.getForwardedMessages().isEmpty()) {
            if (args.length < 1) {
                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                        "Неверное количество аргументов,\n" +
                        "правильное использование:\n" +
                        "С пересланым сообщением: /reprimand <add причина/take id/info>\n" +
                        "Без: /reprimand <add ник причина/take ник id/info ник>");
                return;
            }

            // The lookup uses the forwarded author's network id, and the callback receives null
            // when no registered player matches.
            BotService.getInstance().getPlayerDataByNetwork(botApi, message.getForwardedMessages().get(0).getPlayerId(),
                    (data) -> {
                        if (data == null) {
                            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                                    "Такой игрок не зарегистрирован на сервере");
                        } else {
                            // All of the player's reprimands are loaded, expired ones included;
                            // only those whose getActive() equals 1 count toward the limit.
                            List<Reprimand> reprimands = BotService.getInstance().getReprimandsByPlayerId(data.getId());

                            List<Reprimand> activeReprimands = reprimands.stream()
                                    .filter(it -> it.getActive() == 1)
                                    .collect(Collectors.toList());

                            String name = BotService.getInstance().getDisplayNameService().getDisplayName(data.getId());

                            // An action word other than add, take, show or info matches no case,
                            // so no reply is sent.
                            switch (args[0]) {
                                case "add": {
                                    // The reason is taken from getArguments starting at index 1,
                                    // the words after the action.
                                    String reason = BotService.getInstance().getArguments(1, args);
                                    // Worked example: with 0 active the new count is 1, so the
                                    // reprimand is stored and the reply shows 1/3; with 1 active
                                    // it shows 2/3; with 2 active the sum equals 3, and that
                                    // branch only sends a message and stores nothing; with 3 or
                                    // more active the over-limit message is sent.
                                    if (activeReprimands.size() + 1 > 3) {
                                        botApi.sendMessage(peerId, "⛔ ArrayIndexOutOfBoundsException: Операция требовала выдать больше 3 выговоров");
                                    } else if (activeReprimands.size() + 1 == 3) {
                                        botApi.sendMessage(peerId, "Бан снятие");
                                    } else {
                                        // The count in the reply is the active count loaded before
                                        // the insert plus one, and the reply is sent before
                                        // addReprimand runs.
                                        botApi.sendMessage(peerId, name + " получает выговор по причине " + reason + ", теперь у него " + (activeReprimands.size() + 1) + "/3");
                                        BotService.getInstance().addReprimand(data.getId(), reason);
                                    }
                                    break;
                                }
                                case "take": {
                                    // Integer.parseInt throws NumberFormatException on a
                                    // non-numeric id, and args[1] is out of range when only "take"
                                    // was given.
                                    int reprimandId = Integer.parseInt(args[1]);

                                    // The reprimand is found by id alone, and the "minus one"
                                    // count in the reply comes from the active list loaded before
                                    // takeReprimand runs; with 2 active the reply says 1/3.
                                    Reprimand reprimand = BotService.getInstance().getReprimandById(reprimandId);
                                    if (reprimand == null) {
                                        botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                                                "Нет выговора с таким ID");
                                    } else {
                                        botApi.sendMessage(peerId, name + " теряет выговор #" + reprimandId + ", выданный за " + reprimand.getReason() + ", теперь у него " + (activeReprimands.size() - 1) + "/3.");
                                        BotService.getInstance().takeReprimand(data.getId(), reprimandId);
                                    }
                                    break;
                                }
                                case "show":
                                case "info": {
                                    // The info reply is a header line, then the total and active
                                    // counts, then one line per reprimand in the order the list
                                    // was returned.
                                    StringBuilder smb = new StringBuilder(("\uD83D\uDDA4 GoodMine Bot by Vesper v" + "1.9.4" + "\n\n"));
                                    smb.append("Всего выговоров у ")
                                            .append(name)
                                            .append(": ")
                                            .append(reprimands.size())
                                            .append(", из них активно ")
                                            .append(activeReprimands.size())
                                            .append("/3.");
                                    reprimands.forEach(it -> {
                                        // An active flag of exactly 1 gets the active label; any
                                        // other value gets the expired label.
                                        String active = it.getActive() == 1 ? "(Активен)" : "(Истек)";
                                        smb.append("\n● Выговор #")
                                                .append(it.getId())
                                                .append(" выдан за ")
                                                .append(it.getReason())
                                                .append(" ")
                                                .append(active);
                                    });
                                    botApi.sendMessage(peerId, smb.toString());
                                    break;
                                }
                            }
                        }
                    });
        } else {
            // Nickname mode: args[1] is the nickname, so at least the action and a nickname are
            // needed, and the reason or id moves to index 2.
            if (args.length < 2) {
                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                        "Неверное количество аргументов,\n" +
                        "правильное использование:\n" +
                        "С пересланым сообщением: /reprimand <add причина/take id/info>\n" +
                        "Без: /reprimand <add ник причина/take ник id/info ник>");
                return;
            }

            // The player is looked up by the nickname in args[1], and a null result means no such
            // registered player.
            BotService.getInstance().getPlayerData(args[1],(data) -> {
                if (data == null) {
                    botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                            "Такой игрок не зарегистрирован на сервере");
                } else {
                    List<Reprimand> reprimands = BotService.getInstance().getReprimandsByPlayerId(data.getId());

                    List<Reprimand> activeReprimands = reprimands.stream()
                            .filter(it -> it.getActive() == 1)
                            .collect(Collectors.toList());

                    String name = BotService.getInstance().getDisplayNameService().getDisplayName(data.getId());

                    switch (args[0]) {
                        case "add": {
                            // The reason starts at index 2 because index 1 holds the nickname.
                            String reason = BotService.getInstance().getArguments(2, args);
                            // The same ceiling as in forwarded mode: only 0 or 1 active reprimands
                            // lead to a stored reprimand.
                            if (activeReprimands.size() + 1 > 3) {
                                botApi.sendMessage(peerId, "⛔ ArrayIndexOutOfBoundsException: Операция требовала выдать больше 3 выговоров");
                            } else if (activeReprimands.size() + 1 == 3) {
                                botApi.sendMessage(peerId, "Бан снятие");
                            } else {
                                botApi.sendMessage(peerId, name + " получает выговор по причине " + reason + ", теперь у него " + (activeReprimands.size() + 1) + "/3");
                                BotService.getInstance().addReprimand(data.getId(), reason);
                            }
                            break;
                        }
                        case "take": {
                            // The reprimand id sits at args[2]; a missing or non-numeric value
                            // throws here.
                            int reprimandId = Integer.parseInt(args[2]);

                            Reprimand reprimand = BotService.getInstance().getReprimandById(reprimandId);
                            if (reprimand == null) {
                                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                                        "Нет выговора с таким ID");
                            } else {
                                botApi.sendMessage(peerId, name + " теряет выговор #" + reprimandId + ", выданный за " + reprimand.getReason() + ", теперь у него " + (activeReprimands.size() - 1) + "/3.");
                                BotService.getInstance().takeReprimand(data.getId(), reprimandId);
                            }
                            break;
                        }
                        case "show":
                        case "info": {
                            // The same info layout as the forwarded branch, built from the
                            // reprimands of the player found by nickname.
                            StringBuilder smb = new StringBuilder(("\uD83D\uDDA4 GoodMine Bot by Vesper v" + "1.9.4" + "\n\n"));
                            smb.append("Всего выговоров у ")
                                    .append(name)
                                    .append(": ")
                                    .append(reprimands.size())
                                    .append(", из них активно ")
                                    .append(activeReprimands.size())
                                    .append("/3.");
                            reprimands.forEach(it -> {
                                String active = it.getActive() == 1 ? "(Активен)" : "(Истек)";
                                smb.append("\n● Выговор #")
                                        .append(it.getId())
                                        .append(" выдан за ")
                                        .append(it.getReason())
                                        .append(" ")
                                        .append(active);
                            });
                            botApi.sendMessage(peerId, smb.toString());
                            break;
                        }
                    }
                }
            });
        }

    }
}
