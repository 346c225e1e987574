/*
 * This bot command handles mail. With no argument it shows help. "read"/"прочитать" lists the
 * player's mails, "send"/"отправить" sends text to another player, and "delete"/"удалить" removes
 * one mail by id. On VK, replies carry inline keyboards whose button payloads send the Russian
 * forms of these commands back, so those payloads must match the case labels. Other bot platforms
 * get plain text. Messages from group chats get no reply.
 */
package net.drasavel.bungee.service.utils.bot.command.pm;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.bungee.service.player.mail.Mail;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;

public class MailCommand extends BotCommand {

    /**
     * No permission node is passed to BotCommand.
     */
    public MailCommand() {
        super(null);
        setShouldLink(true);
        setShouldPm(true);
        setShouldAdmin(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // A message from a chat returns here before anything is sent.
        if (message.isFromChat()) return;

        // Built once because three branches reuse it; its buttons send the texts "почта прочитать"
        // and "помощь".
        String keyboardRead = KeyboardBuilder.create()
                .addNewSection()
                .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.read", botPlayer.getLang()), "почта прочитать", KeyboardColor.POSITIVE))
                .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.back", botPlayer.getLang()), "помощь", KeyboardColor.SECONDARY))
                .setOneTime(false)
                .setInline(true)
                .build();

        // A bare command shows help, with the read keyboard on VK.
        if (args.length < 1) {
            String text = Message.getTranslation("bot.command.mail.help", botPlayer.getLang());
            if (botApi instanceof VkBot) {
                BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboardRead);
            } else {
                botApi.sendMessage(peerId, text);
            }
            return;
        }

        // The subcommand must match a label exactly; an unknown word falls out of the switch with
        // no reply.
        switch (args[0]) {
            case "read":
            case "прочитать":
                // The reply is sent from the callback that MailService invokes with the player's
                // mail list.
                BotService.getInstance().getMailService().read(botPlayer.getId(), mails -> {
                    if (mails.isEmpty()) {
                        String text = Message.getTranslation("bot.command.mail.empty", botPlayer.getLang());
                        if (botApi instanceof VkBot) {
                            BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboardRead);
                        } else {
                            botApi.sendMessage(peerId, text);
                        }
                        return;
                    }
                    // Each mail is sent as its own message.
                    for (Mail mail : mails) {
                        String ask = Message.getTranslation("bot.command.mail.format", botPlayer.getLang(),
                                "%sender%", mail.getSender(),
                                "%time%", mail.getTime(botPlayer.getLang()),
                                "%text%", mail.getText());
                        if (botApi instanceof VkBot) {
                            // Each VK mail gets its own delete button whose payload "почта удалить
                            // <id>" is handled by the delete branch.
                            String keyboardDelete = KeyboardBuilder.create()
                                    .addNewSection()
                                    .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.delete_mail", botPlayer.getLang()), "почта удалить " + mail.getId(), KeyboardColor.NEGATIVE))
                                    .setOneTime(false)
                                    .setInline(true)
                                    .build();
                            BotService.getInstance().getVkBot().printKeyboard(peerId, ask, keyboardDelete);
                        } else {
                            botApi.sendMessage(peerId, ask);
                        }
                    }
                });
                break;
            case "send":
            case "отправить": {
                // The subcommand, recipient and at least one word of text are required: "send Bob
                // hi" gives three arguments.
                if (args.length < 3) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.mail.help", botPlayer.getLang()));
                    return;
                }

                // The check runs before the async lookup; a player with no "banned" property
                // counts as not banned.
                if (botPlayer.getProperties().get("banned", false)) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.you_banned", botPlayer.getLang()));
                    return;
                }

                // The recipient lookup and everything after it run on a scheduler thread, so later
                // replies are sent from there.
                AsyncScheduler.run(() -> {
                    PlayerData recipientData = BotService.getInstance().getPlayerService().getPlayer(args[1]);
                    if (recipientData == null) {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", botPlayer.getLang()));
                        return;
                    }

                    // Self-mail is detected by comparing player ids, not names.
                    if (botPlayer.getId() == recipientData.getId()) {
                        botApi.sendMessage(peerId,  Message.getTranslation("bot.command.mail.self", botPlayer.getLang()));
                        return;
                    }

                    // Arguments from index 2 onward form the body.
                    String msg = BotUtils.getArguments(2, args);

                    // Any char with code 1120 or higher rejects the whole message. For example,
                    // "A" (65) passes, but a char with code 1200 stops it and nothing is sent.
                    for(int i = 0; i < msg.length(); i++){
                        int x = msg.charAt(i);
                        if(x >= 1120){
                            botApi.sendMessage(peerId, Message.getTranslation("не_используй_спецсимволы", botPlayer.getLang()));
                            return;
                        }
                    }


                    // The success reply follows the send call directly.
                    BotService.getInstance().getMailService().send(botPlayer.getId(), recipientData.getId(), msg);
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.mail.success", botPlayer.getLang()));
                });
                break;
            }
            case "delete":
            case "удалить":
                // Exactly one id is expected after the subcommand: the VK button yields arguments
                // "удалить" and the id.
                if (args.length != 2) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.mail.help", botPlayer.getLang()));
                    return;
                }

                try {
                    // A non-numeric id throws here, before any read, and is answered with help.
                    int mailId = Integer.parseInt(args[1]);
                    // The player's own mails are read first, so only an id found in that list is
                    // deleted; an id not in the list gets no reply.
                    BotService.getInstance().getMailService().read(botPlayer.getId(), mails -> {
                        for (Mail mail : mails) {
                            if (mail.getId() == mailId) {
                                BotService.getInstance().getMailService().deleteMail(botPlayer.getId(), mailId);
                                String text = Message.getTranslation("письмо_удалено", botPlayer.getLang());
                                if (botApi instanceof VkBot) {
                                    BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboardRead);
                                } else {
                                    botApi.sendMessage(peerId, text);
                                }
                            }
                        }
                    });
                } catch (NumberFormatException ignored) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.mail.help", botPlayer.getLang()));
                }
                break;

        }
    }
}
