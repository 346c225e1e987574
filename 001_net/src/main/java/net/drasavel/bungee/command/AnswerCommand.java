/*
 * Lets a staff member answer a player anywhere on the network through two Redis channels. execute
 * resolves the target and builds the text. It then publishes a staff copy on "answer.admin" and a
 * player copy on "answer.send". The listeners registered in onInit deliver these on whichever
 * proxy holds the sessions. Payload fields are joined and split on "☭", so sender and listeners
 * must agree on the field order shown in the inline comments.
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.Redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPipeline;

@Component
public class AnswerCommand extends BungeeCommand {

    @Autowired
    private OnlinePlayerService onlinePlayerService;
    @Autowired
    private PlayerLoggerService serverLoggerService;
    @Autowired
    private DisplayNameService displayNameService;

    public AnswerCommand() {
        super("answer", "drasavel.libs.command.answer", "ans");
    }

    @PostConstruct
    private void onInit() {
        // Every session holding drasavel.command.a gets the staff copy, which always carries the
        // real admin display name. When the answer was silent, an extra translation is appended
        // and the line is sent as a plain message instead of going through sendTranslation.
        Redis.getJedis()
                .subscribe((channel, packet) -> {
                    // hideName + "☭" + admin.getDisplayName() + "☭" + displayName + "☭" + message
                    String[] data = packet.split("☭");
                    boolean hideName = Boolean.parseBoolean(data[0]);
                    String adminDisplayName = data[1];
                    String sessionToDisplayName = data[2];
                    String message = data[3];

                    for (Session admins : Session.getSessions()) {
                        if (admins.hasPermission("drasavel.command.a")) {
                            if (!hideName) {
                                admins.sendTranslation("answer.admin", "%admin%" , adminDisplayName, "%player%", sessionToDisplayName, "%text%", message);
                            } else {
                                String mess = Message.getTranslation("answer.admin", admins.getLang(),
                                        "%admin%" , adminDisplayName, "%player%", sessionToDisplayName, "%text%", message)
                                        + " " + Message.getTranslation("видно.только.вам", admins.getLang());
                                admins.getPlayer().sendMessage(mess);
                            }
                        }
                    }
                }, "answer.admin");

        Redis.getJedis()
                .subscribe((channel, packet) -> {
                    // player.getId() + "☭" + adminName + "☭" + message;
                    String[] data = packet.split("☭");
                    // Only the proxy where the target's session lives finds it. Elsewhere
                    // getSession returns null and the packet is ignored.
                    Session sessionTo = Session.getSession(Integer.parseInt(data[0]));
                    String adminName = data[1];
                    String message = data[2];
                    if (sessionTo != null) {
                        sessionTo.sendTranslation("answer.player", "%admin%" , adminName, "%player%", sessionTo.getDisplayName(), "%text%", message);
                    }
                }, "answer.send");
    }

    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {

        // With one argument the player name is still being typed, so global players are offered.
        // Past that, only a hint to enter text is sent.
        if (event.getArgs().length == 1) {
            return event.getGlobalPlayers();
        } else if (event.getArgs().length > 1) {
            event.getSender().sendMessage("key:подсказка_введите_текст");
        }
        return null;
    }

    @Override
    public void execute(CommandEvent event) {

        event.requireSize(2);
        event.requireSenderPlayer();

        final String[] args = event.getArgs();

        event.getPlayerData(event.arg(0), (playerData) -> AsyncScheduler.run(() -> {
            OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());

            boolean isGLHF = args[1].equalsIgnoreCase("GLHF");
            // Silent mode needs both a trailing -s and the silent permission. Without the
            // permission, -s stays in the message text.
            boolean hideName = args[args.length - 1].equalsIgnoreCase("-s") &&
                    event.getSession().hasPermission("drasavel.libs.command.ans.silent");

            if (player == null) {
                event.getSender().sendMessage("key:error.игрок_не_найден");
                return;
            }

            // A -s directly after the name means there is no text to send.
            if (args[1].equals("-s")) {
                event.getSender().sendMessage("key:подсказка_введите_текст");
                return;
            }

            Session admin = Session.getSession(event.getPlayer());

            String message;
            // Example: args [Steve, hello, there, -s] with the silent permission give "hello
            // there"; without it they give "hello there -s". GLHF as the first word replaces the
            // text with a canned translation in the target's language.
            if (isGLHF) {
                message = Message.getTranslation("GLHF_ans", player.getPlayerData().getLang());
            } else if (hideName) {
                message = event.joinArguments(1, args.length - 1);
            } else {
                message =  event.joinArguments(1, args.length);
            }

            String adminName;
            // When the answer is silent, the player sees a generic moderator label in their own
            // language instead of the admin's name.
            if (hideName) {
                adminName = Message.getTranslation("модератор", player.getPlayerData().getLang());
            } else {
                adminName = admin.getDisplayName();
            }

            String displayName = displayNameService.getDisplayName(player.getId());

            // Both packets go out in one pipeline, which try-with-resources closes.
            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                pipeline.publish("answer.admin", hideName + "☭" + admin.getDisplayName() + "☭" + displayName + "☭" + message);
                pipeline.publish("answer.send", player.getId() + "☭" + adminName + "☭" + message);
            }

            // The answer is logged under both the admin's id and the target's id.
            serverLoggerService.log(admin.getId(), "Answer to " + player.getName() + ": " + message);
            serverLoggerService.log(player.getId(), "Answer from " + adminName + ": " + message);
        }));
    }
}
