/*
 * Lifts an active ban or mute. execute resolves the target through the subclass's getBanned and
 * loads the current entry synchronously on the async scheduler; if no entry exists it replies and
 * stops. It then checks the usage limit through isPossible and the target through canPunish, and
 * calls PunishmentService.unban. In unban's completion callback it announces the change through
 * printMessage with no extra info and updates the usage count.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.util.Collection;
import java.util.Collections;

import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Base for commands that lift a punishment; an optional trailing "-s" makes it silent.
 */
public abstract class UnbanCommand extends AbstractCommand {

    /**
     * Built with the name and completed by the constructor's replacements; shown when no arguments
     * are given.
     */
    private final Message desc = new Message("unban_description", "{name}", getName());

    UnbanCommand(String name, Message banName, String dataHelp, PunishmentType punishmentType, PunishmentService punishmentService, PermissionService permissionService, DisplayNameService displayNameService, PlayerService playerService){
        super(name, "drasavel.libs.command." + name, punishmentType, punishmentService, permissionService,displayNameService,playerService);
        this.playerService = playerService;
        desc.replace("{name}", getName());
        desc.replace("{ban.name}", banName);
        desc.replace("{data}", dataHelp);
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        // Only the command named exactly "unbanip" returns an empty list for the first argument;
        // other names return null there, and position 2 offers the silent flag.
        if(event.size() == 1 && getName().equalsIgnoreCase("unbanip")) {
            return Collections.emptyList();
        }else
        if(event.size() == 2) {
            return Collections.singletonList("-s");
        }
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();
        String[] args = event.getArgs();
        Session session = event.getSessionOrNull();

        if (args.length == 0) {
            sender.sendMessage(desc.translate(event.getSenderLang()));
            return;
        }

        // Only the target argument is needed; a trailing "-s" is the only other argument read.
        event.requireSize(1);
        getBanned(args[0], event, banned -> AsyncScheduler.run(() -> {
            // syncLoadBan waits for its result, so it runs inside the async task; a missing entry
            // replies with the type's name and ends the command.
            PunishmentEntry banData = punishmentService.syncLoadBan(banned, getPunishmentType());
            if (banData == null) {
                sender.sendMessage(
                        Message.getTranslation(
                                "у.игрока.нет.бана",
                                event.getSenderLang(),
                                "{ban.name}", getPunishmentType().getEnumName())
                );
                return;
            }

            punishmentService.isPossible(getName(), session, result -> {
                if (result) {
                    AsyncScheduler.run(() -> {

                        // A target with player id -1 skips canPunish; session comes from
                        // getSessionOrNull and is null for console.
                        if (banned.getPlayerId() != -1 && !punishmentService.canPunish(session, banned.getPlayerId())) {
                            sender.sendMessage("key:а_ты_не_охуел_дружок");
                            return;
                        }

                        PlayerData bannedBy = getSenderPlayerData(event.getSender());

                        // The announcement and the usage count happen only once unban calls its
                        // completion callback.
                        punishmentService.unban(getPunishmentType(), banned, () -> {
                            boolean broadcast = true;

                            // Unlike BanCommand, this checks the silent node on the CommandSender,
                            // not on the session, so a console sender holding the node can be
                            // silent too; "Steve -s" with the node sets broadcast to false.
                            if (event.getSender().hasPermission("drasavel.libs.command.unban.silent")) {
                                broadcast = !args[args.length - 1].equalsIgnoreCase("-s");
                            }

                            Message message = new Message("игрок.разбанен");
                            // Passing null as info makes printMessage clear {info}.
                            printMessage(message, bannedBy, banned, broadcast, sender, null, event);

                            punishmentService.calculateLimit(getName(), session);
                        });
                    });
                } else {
                    event.getSender().sendMessage(
                            Message.getTranslation(
                                    "превышен_лимит_использования",
                                    event.getSenderLang(),
                                    "%cmd%",
                                    getName())
                    );
                }
            });
        }));

    }

    /**
     * Players map to their session id and console to player 0; the result is recorded as the
     * issuer of the unban.
     */
    public PlayerData getSenderPlayerData(CommandSender sender){
        if(sender instanceof ProxiedPlayer){
           return playerService.getPlayer(Session.getSession((ProxiedPlayer)sender).getId());
        }
        return playerService.getPlayer(0);
    }
}
