/*
 * Answers the help command with one of several replies chosen by who asked and where. Extra
 * arguments get a usage hint. A linked player writing privately to the VK bot gets a text with an
 * inline keyboard of four command buttons. Otherwise a plain text goes back, and for a linked
 * player its content waits on an asynchronous permission check.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;

import org.springframework.stereotype.Component;

@Component
public class HelpCommand extends BotCommand
{
    public HelpCommand()
    {
        super(null);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi)
    {
        long peerId = message.getPeerId();
        // Unlinked senders have no language of their own, so Russian is used for their replies.
        Lang lang = botPlayer == null ? Lang.RU : botPlayer.getLang();
        if (args.length != 0)
        {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.help.help", lang));
            return;
        }
        // The keyboard path needs three things: a linked player for the label language, the VK
        // API, and a private dialogue rather than a group chat.
        if (botPlayer != null && botApi instanceof VkBot && !message.isFromChat())
        {
            String text = Message.getTranslation("bot.command.help.pm", botPlayer.getLang(), "%version%", "1.9.4");
            // Builds two rows, indices 0 and 1, of two primary buttons each; every button shows a
            // translated label and carries a fixed Russian command word as its payload.
            String keyboard = KeyboardBuilder.create()
                    .addNewSection().addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.online", botPlayer.getLang()), "онлайн", KeyboardColor.PRIMARY))
                    .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.account", botPlayer.getLang()), "аккаунт", KeyboardColor.PRIMARY))
                    .addNewSection().addButton(1, new KeyboardButton(Message.getTranslation("bot.inline.stats", botPlayer.getLang()), "статистика", KeyboardColor.PRIMARY))
                    .addButton(1, new KeyboardButton(Message.getTranslation("bot.inline.mail", botPlayer.getLang()), "почта", KeyboardColor.PRIMARY))
                    .setOneTime(false).setInline(true).build();
            BotService.getInstance().getVkBot().printKeyboard(peerId, text, keyboard);
        } else
        {
            if (botPlayer == null)
            {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.help.info", lang, "%version%", "1.9.4"));
            } else
            {
                // The reply is sent from the callback once the session permission check finishes:
                // holders of the moderator node get the success text, and others get the same info
                // text that unlinked senders get.
                BotUtils.getPermBySession(botPlayer.getPlayerData(), "drasavel.bot.command.moder", result ->
                {
                    if (result)
                    {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.command.help.success", lang, "%version%", "1.9.4"));
                    } else
                    {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.command.help.info", lang, "%version%", "1.9.4"));
                    }
                });
            }
        }
    }
}
