/*
 * Replies with a list of online players who hold the staff-display permission, each shown with a
 * display prefix and the name of the server they are on. The work runs through AsyncScheduler: it
 * reads all online players, preloads permission data for their ids, drops those without the
 * permission, then builds text from translation keys in the requester's language. On a Discord bot
 * the list is wrapped in a code fence.
 */
package net.drasavel.bungee.service.bot.command;

import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Map;

import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.api.DiscordBot;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerNotFoundException;

public class StaffCommand extends BotCommand {

    /**
     * No permission string is passed to BotCommand; only the link flag is set.
     */
    public StaffCommand() {
        super(null);

        this.setShouldLink(true);
    }

    @Override
    @SuppressWarnings("Duplicates")
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        // The command takes no arguments; any argument gets the translated help text instead.
        if (args.length != 0) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.staff.help", botPlayer.getLang()));
            return;
        }

        // Collecting and filtering players runs inside AsyncScheduler.run, and the reply is sent
        // from that task.
        AsyncScheduler.run(() -> {
            Map<Integer, OnlinePlayer> allPlayers = BotService.getInstance().getOnlinePlayerService().getAllPlayers();
            Collection<OnlinePlayer> onlinePlayers = allPlayers.values();

            // The ids passed here come from a Guava transform view over the same players that are
            // checked for permission below.
            BotService.getInstance().getPermissionService().preloadCache(Collections2.transform(onlinePlayers, OnlinePlayer::getId));

            StringBuilder info = new StringBuilder(("\uD83D\uDDA4 GoodMine Bot by Vesper v" + "1.9.4" + "\n\n"));

            // Players lacking the permission are removed, and so are players the permission
            // service throws PlayerNotFoundException for.
            onlinePlayers.removeIf(onlinePlayer -> {
                try {
                    return !BotService.getInstance().getPermissionService().hasPermission(onlinePlayer.getId(), "drasavel.libs.bot.display_as_staff");
                } catch (PlayerNotFoundException e) {
                    return true;
                }
            });

            if (onlinePlayers.size() > 0) {
                info.append(Message.getTranslation("bot.command.staff.title", botPlayer.getLang()));
                // Discord gets a triple-backtick fence around the list so it is shown as a code
                // block; other bots get an empty string.
                info.append(botApi instanceof DiscordBot ? "```" : "");
                for (OnlinePlayer staff : onlinePlayers) {
                    String prefix = BotService.getInstance().getDisplayNameService().getPrefix(staff.getId());
                    String name = prefix + staff.getName();

                    // The %name% placeholder gets the prefix joined to the player name, and
                    // %server% gets the player's Bukkit server name.
                    info.append(Message.getTranslation(
                            "bot.command.staff.format", botPlayer.getLang(),
                            "%name%", name,
                            "%server%", staff.getBukkitServerName()
                    ));
                }
                info.append(botApi instanceof DiscordBot ? "```" : "");
            } else {
                // When no staff are online, the reply is the header followed by the "nothing"
                // translation.
                info.append(Message.getTranslation("bot.command.staff.nothing", botPlayer.getLang()));
            }

            botApi.sendMessage(peerId, info.toString());
        });
    }
}
