/*
 * Splits the arguments into options separated by the words или or or, picks one at random and
 * sends it inside the bot.command.choose.result translation with every @ removed. When no option
 * can be formed, it sends the help text instead.
 */
package net.drasavel.bungee.service.utils.bot.command.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.Message;

public class ChooseCommand extends BotCommand {

    public ChooseCommand() {
        super(null);
        setShouldLink(false);
        setShouldPm(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        if (args.length < 1) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.choose.help", botPlayer.getLang()));
            return;
        }

        String[] argsArray = Arrays.copyOfRange(args, 0, args.length);
        List<String> choose = new ArrayList<>();
        // Scanning starts at index 1 with last at -1, so the first option always begins at index
        // 0. A separator closes the option before it, and the final word closes an option that
        // includes itself. For a, or, b: i=1 adds a, then i=2 adds b. A lone word never enters the
        // loop and leaves the list empty.
        for (int i = 1, last = -1; i < argsArray.length; i++) {
            boolean _last = (i == argsArray.length - 1);
            if (Objects.equals(argsArray[i], "или") || Objects.equals(argsArray[i], "or") || _last) {
                int _i = !_last ? i : i + 1;
                choose.add(String.join(" ", Arrays.copyOfRange(argsArray, last + 1, _i)));
                last = i;
            }
        }

        if (choose.isEmpty()) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.choose.help", botPlayer.getLang()));
            return;
        }

        botApi.sendMessage(peerId, Message.getTranslation("bot.command.choose.result", botPlayer.getLang(),
                "%result%", choose.get(new Random().nextInt(choose.size())).replaceAll("@", "")));
    }
}
