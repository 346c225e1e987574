/*
 * This is the base for punishment bot commands, which are chat-enabled and carry one
 * PunishmentType. Subclasses resolve the command argument to a Banned target through getBanned and
 * build the target description through getMessage. printMessage waits for that description, fills
 * the result template's placeholders, optionally publishes the message to Redis, and replies to
 * the bot peer.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.io.Serializable;
import java.util.function.Consumer;

import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;

import org.apache.commons.lang3.SerializationUtils;

public abstract class AbstractCommand extends BotCommand {
    private final PunishmentType punishmentType;

    AbstractCommand(String perm, PunishmentType punishmentType) {
        super(perm);
        this.punishmentType = punishmentType;
        setShouldChat(true);
    }

    /**
     * Implementations hand the description to the callback, in the shown subclasses from a
     * scheduler thread.
     */
    protected abstract void getMessage(Banned banned, Consumer<Message> message);

    /**
     * In the shown subclasses, an argument that resolves to no target is passed on as null.
     */
    protected abstract void getBanned(String data, Consumer<Banned> consumer);

    public void printMessage(Message message, String bannedBy, Banned banned, boolean broadcast,
                             Message info, Bot bot, long peerId) {
        // Everything below runs inside the callback, so nothing is sent until the subclass has
        // produced the description.
        getMessage(banned, region -> {
            message.replace("{silent}", broadcast ? "" : Message.getTranslation("видно.только.вам", Lang.RU));
            // An empty bannedBy string is shown as the console.
            message.replace("{who}", bannedBy.equals("") ? "§9CONSOLE" : "§b§lVK " + bannedBy);
            message.replace("{message}", region);
            message.replace("{color}", "§f");
            if (info != null)
                message.replace("{info}", info);
            else
                message.replace("{info}", "");
            // When broadcasting, all translations of the message are serialized with Java
            // serialization and published on PunishmentService.broadcastChannel from a scheduler
            // thread; the bot reply does not wait for it.
            if (broadcast)
                AsyncScheduler.run(() -> Redis.getJedis().
                        publish(PunishmentService.broadcastChannel, SerializationUtils.serialize((Serializable) message.translateAll())));

            // The bot reply is always rendered in Russian.
            bot.sendMessage(peerId, message.translate(Lang.RU));
        });
    }

    PunishmentType getPunishmentType() {
        return punishmentType;
    }
}
