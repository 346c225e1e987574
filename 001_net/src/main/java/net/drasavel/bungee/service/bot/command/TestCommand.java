/*
 * Sends a diagnostic reply with the sender id, peer id and chat id of the incoming message. When
 * messages are forwarded, each one is added with its author id, message id and body. The class is
 * a Spring @Component, and BotCommand gets the test permission string plus the link and admin
 * flags.
 */
package net.drasavel.bungee.service.bot.command;

import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;

import org.springframework.stereotype.Component;

@Component
public class TestCommand extends BotCommand {

    public TestCommand() {
        super("drasavel.bot.command.test");
        this.setShouldLink(true);
        this.setShouldAdmin(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        // Only the bare command is accepted; any argument gets a usage error.
        if (args.length != 0) {
            botApi.sendMessage(peerId,"⛔ Произошла ошибка\n\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/test");
            return;
        }

        // Without forwarded messages the reply is a single concatenated string; otherwise a
        // StringBuilder adds one block for each forwarded message.
        if (message.getForwardedMessages().isEmpty()) {
            botApi.sendMessage(peerId, "\uD83D\uDDA4 GoodMine Bot by Vesper v" + "1.9.4" + "\n\n" +
                    "\uD83D\uDC6E Тестовые данные:\n" +
                    "● Sender: " + message.getPlayerId() + "\n" +
                    "● To: " + peerId + "\n" +
                    "● Chat " + message.getChatId());
        } else {
            StringBuilder sb = new StringBuilder(("\uD83D\uDDA4 GoodMine Bot by Vesper v" + "1.9.4" + "\n\n"));
            sb.append("\uD83D\uDC6E Тестовые данные:\n")
                    .append("● Sender: ").append(message.getPlayerId()).append("\n")
                    .append("● To: ").append(peerId).append("\n")
                    .append("● Chat ").append(message.getChatId()).append("\n");

            // Forwarded messages are listed in the order getForwardedMessages returns them, each
            // block starting with a blank line.
            for (BotMessage msg : message.getForwardedMessages()) {
                sb.append("\n● Forwarded message: ").append("\n")
                        .append(" ● From: ").append(msg.getPlayerId()).append("\n")
                        .append(" ● Message ID: ").append(msg.getMessageId()).append("\n")
                        .append(" ● Text: ").append(msg.getBody()).append("\n");

            }

            botApi.sendMessage(peerId, sb.toString());
        }
    }
}
