/*
 * Adds, removes and lists reprimands for a player from a group chat, with at most three active at
 * once. The target comes either from the first forwarded message, with the subcommand and its
 * arguments in args, or from a nickname in args[1] after the subcommand. Both branches load the
 * player asynchronously. In the callback they read all of that player's reprimands, keep those
 * whose active flag is 1, and dispatch on args[0]. The two branches differ only in argument
 * offsets.
 */
package net.drasavel.bungee.service.utils.bot.command;

import java.util.List;
import java.util.stream.Collectors;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.objects.Reprimand;

public class ReprimandCommand extends BotCommand
{
    public ReprimandCommand()
    {
        super("drasavel.bot.command.reprimand");
        setShouldLink(true);
        setShouldAdmin(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi)
    {
        long peerId = message.getPeerId();
        // Private dialogues are refused with a fixed message before any lookup.
        if (!message.isFromChat())
        {
            botApi.sendMessage(peerId, "⛔ Эту команду можно использовать только в беседах");
            return;
        }
        if (!message.getForwardedMessages().isEmpty())
        {
            // With a forwarded message only the subcommand is required, so at least one argument
            // is needed here; take checks for its id separately inside the callback.
            if (args.length < 1)
            {
                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                        "Неверное количество аргументов,\n" +
                        "правильное использование:\n" +
                        "С пересланым сообщением: /reprimand <add причина/take id/info>\n" +
                        "Без: /reprimand <add ник причина/take ник id/info ник>");
                return;
            }
            // The callback runs once the forwarded sender's network id has been resolved; each
            // return inside it ends only the callback.
            BotService.getInstance().getPlayerDataByNetwork(botApi, message.getForwardedMessages().get(0).getPlayerId(), targetData ->
            {
                if (targetData == null)
                {
                    botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nТакой игрок не зарегистрирован на сервере");
                } else
                {
                    List<Reprimand> reprimands = BotService.getInstance().getReprimandsByPlayerId(targetData.getId());
                    // Active reprimands are those whose getActive() equals 1; their count drives
                    // both the limit checks and the x/3 figures in replies.
                    List<Reprimand> activeReprimands = reprimands.stream().filter(it -> it.getActive() == 1).collect(Collectors.toList());
                    String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
                    // A subcommand that matches no case sends no reply.
                    switch (args[0])
                    {
                        case "add":
                            // The reason is taken from args starting at index 1, past the
                            // subcommand.
                            String reason = BotService.getInstance().getArguments(1, args);
                            // The limit is checked against the count after adding: with 3 active,
                            // 3 + 1 = 4 exceeds 3, and the request is refused without recording
                            // anything.
                            if (activeReprimands.size() + 1 > 3)
                            {
                                botApi.sendMessage(peerId, "⛔ ArrayIndexOutOfBoundsException: Операция требовала выдать больше 3 выговоров");
                                return;
                            }
                            // With 2 active, 2 + 1 = 3 takes this branch, which sends its own
                            // message and leaves the switch without calling addReprimand or
                            // sending the announcement below.
                            if (activeReprimands.size() + 1 == 3)
                            {
                                botApi.sendMessage(peerId, "Бан снятие");
                                break;
                            }
                            // Only with 0 or 1 active is the reprimand recorded; with 1 active,
                            // for example, the reply says 2/3 and is sent before addReprimand is
                            // called.
                            botApi.sendMessage(peerId, name + " получает выговор по причине " + reason + ", теперь у него " + (activeReprimands.size() + 1) + "/3");
                            BotService.getInstance().addReprimand(targetData.getId(), reason);
                            break;
                        case "take":
                            if (args.length < 2)
                            {
                                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов");
                                return;
                            }
                            // The id must parse as an int; otherwise Integer.parseInt throws
                            // NumberFormatException inside the callback and no reply is sent.
                            int reprimandId = Integer.parseInt(args[1]);
                            // The reprimand is looked up by id alone, and takeReprimand then
                            // receives both the player id and that id.
                            Reprimand reprimand = BotService.getInstance().getReprimandById(reprimandId);
                            if (reprimand == null)
                            {
                                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНет выговора с таким ID");
                                return;
                            }
                            // The figure shown is the active count minus one, computed from the
                            // list read before takeReprimand runs.
                            botApi.sendMessage(peerId, name + " теряет выговор #" + reprimandId + ", выданный за " + reprimand.getReason() + ", теперь у него " + (activeReprimands.size() - 1) + "/3.");
                            BotService.getInstance().takeReprimand(targetData.getId(), reprimandId);
                            break;
                        // The show and info subcommands share one branch that lists every
                        // reprimand, active or not.
                        case "show":
                        case "info":
                            StringBuilder info = new StringBuilder("\uD83D" + "\uDDA4 DrasaVel Bot by Mika v" + "1.9.4" + "\n\n");
                            // The header gives the total and the active count, so 4 reprimands
                            // with 1 active read 4 and 1/3; each reprimand then adds a line with
                            // its id, its reason and an active or expired mark.
                            info.append("Всего выговоров у ").append(name).append(": ").append(reprimands.size()).append(", из них активно ").append(activeReprimands.size()).append("/3.");
                            reprimands.forEach(reprimand1 ->
                            {
                                String active = reprimand1.getActive() == 1 ? "(Активен)" : "(Истек)";
                                info.append("\n● Выговор #").append(reprimand1.getId()).append(" выдан за ").append(reprimand1.getReason()).append(" ").append(active);
                            });
                            botApi.sendMessage(peerId, info.toString());
                            break;
                    }
                }
            });
        } else
        {
            // Without a forwarded message the nickname is args[1], so at least two arguments are
            // needed.
            if (args.length < 2)
            {
                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\n" +
                        "правильное использование:\n" +
                        "С пересланым сообщением: /reprimand <add причина/take id/info>\n" +
                        "Без: /reprimand <add ник причина/take ник id/info ник>");
                return;
            }
            // This branch repeats the forwarded one with every argument index shifted by one: the
            // reason starts at index 2 and the take id is args[2].
            BotService.getInstance().getPlayerData(args[1], targetData ->
            {
                if (targetData == null)
                {
                    botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nТакой игрок не зарегистрирован на сервере");
                } else
                {
                    List<Reprimand> reprimands = BotService.getInstance().getReprimandsByPlayerId(targetData.getId());
                    List<Reprimand> activeReprimands = reprimands.stream().filter(it -> it.getActive() == 1).collect(Collectors.toList());
                    String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
                    switch (args[0])
                    {
                        case "add":
                            String reason = BotService.getInstance().getArguments(2, args);
                            if (activeReprimands.size() + 1 > 3)
                            {
                                botApi.sendMessage(peerId, "⛔ ArrayIndexOutOfBoundsException: Операция требовала выдать больше 3 выговоров");
                                return;
                            }
                            if (activeReprimands.size() + 1 == 3)
                            {
                                botApi.sendMessage(peerId, "Бан снятие");
                                break;
                            }
                            botApi.sendMessage(peerId, name + " получает выговор по причине " + reason + ", теперь у него " + (activeReprimands.size() + 1) + "/3");
                            BotService.getInstance().addReprimand(targetData.getId(), reason);
                            break;
                        case "take":
                            // Here take needs the subcommand, the nickname and the id.
                            if (args.length < 3)
                            {
                                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов");
                                return;
                            }
                            int reprimandId = Integer.parseInt(args[2]);
                            Reprimand reprimand = BotService.getInstance().getReprimandById(reprimandId);
                            if (reprimand == null)
                            {
                                botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНет выговора с таким ID");
                                return;
                            }
                            botApi.sendMessage(peerId, name + " теряет выговор #" + reprimandId + ", выданный за " + reprimand.getReason() + ", теперь у него " + (activeReprimands.size() - 1) + "/3.");
                            BotService.getInstance().takeReprimand(targetData.getId(), reprimandId);
                            break;
                        case "show":
                        case "info":
                            StringBuilder info = new StringBuilder("\uD83D" + "\uDDA4 DrasaVel Bot by Mika v" + "1.9.4" + "\n\n");
                            info.append("Всего выговоров у ").append(name).append(": ").append(reprimands.size()).append(", из них активно ").append(activeReprimands.size()).append("/3.");
                            reprimands.forEach(reprimand1 ->
                            {
                                String active = reprimand1.getActive() == 1 ? "(Активен)" : "(Истек)";
                                info.append("\n● Выговор #").append(reprimand1.getId()).append(" выдан за ").append(reprimand1.getReason()).append(" ").append(active);
                            });
                            botApi.sendMessage(peerId, info.toString());
                            break;
                    }
                }
            });
        }
    }
}
