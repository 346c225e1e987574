/*
 * Staff warning command, also run as warnstaff or staffwarn. It issues a warning to a named
 * player. The sender must be a player and give a name and a cause; the player lookup runs on the
 * calling thread. The rest runs asynchronously: insert the warning, count the player's warnings
 * from the past year, announce to all staff channels, and then tell the target. An online target
 * gets a chat message, and an offline one gets mail. At three or more warnings the target loses
 * every group whose name contains "moder" or "helper".
 */
package net.drasavel.bungee.service.staff.awarn;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.mail.MailService;
import net.drasavel.bungee.service.staff.StaffService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.SQL;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AWarnCommand extends BungeeCommand {

    private final static String AWARN = "awarn";
    private final static String AWARN_PERM = "drasavel.permission.command." + AWARN;

    private static final String AWARN_GIVE_MESSAGE = "awarn.chat.выдано_предупреждение";
    private static final String AWARN_MESSAGE = "awarn.chat.получено_предупреждение";

    @Autowired
    private PlayerService playerService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private MailService mailService;

    @Autowired
    private StaffService staffService;

    public AWarnCommand() {
        super(AWARN, AWARN_PERM, "warnstaff", "staffwarn");
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        event.requireSize(2);

        String name = event.arg(0);
        String cause = event.arg(1);

        // A null result means the name was never seen, so nothing is inserted.
        PlayerData playerData = playerService.getPlayer(name);
        if (playerData == null) {
            event.getSession().sendTranslation("error.этого_игрока_никогда_не_было");
            return;
        }

        // The database work and notifications run off the command thread; event and playerData are
        // captured by the lambda.
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("INSERT INTO `awarns`(`player_id`,`cause`) VALUES(?,?)", playerData.getId(), cause);

            // warnings issued within the last year
            Integer amountWarnings = SQL.getJooq().fetchOne("SELECT COUNT(player_id) AS `count` FROM `awarns` WHERE `player_id`=? AND `date` >= NOW() - INTERVAL 1 YEAR", playerData.getId()).get("count", Integer.class);

            // The text uses the sender's language, even though it goes out to every staff
            // recipient.
            staffService.informAdminsInAllChats(Message.getTranslation(
                    AWARN_GIVE_MESSAGE, event.getSenderLang(),
                    "{amount}", String.valueOf(amountWarnings),
                    "{cause}", cause,
                    "{who}", event.getSession().getName()
                    ));

            // Null when the target has no session on this proxy, which selects the mail path
            // below.
            Session session = Session.getSession(playerData.getId());
            // The target's own language is used here. The count includes the row just inserted, so
            // a first warning reads 1.
            String message = Message.getTranslation(AWARN_MESSAGE, playerData.getLang(),
                    "{amount}", String.valueOf(amountWarnings),
                    "{cause}", cause,
                    "{who}", event.getSession().getName()
            );

            if (session != null) {
                session.getPlayer().sendMessage(message);
            } else {
                // The mail is sent from the sender's id to the target's id.
                mailService.send(event.getSession().getId(), playerData.getId(), message);
            }

            // three or more warnings strip the player of staff groups
            if (amountWarnings != null && amountWarnings >= 3)  {
                // The match is by substring, so a group named "moderator" matches too. For
                // example, a third warning within a year gives a count of 3 and triggers removal.
                // Every later warning repeats removal for each matching group.
                permissionService.getAllGroups().stream()
                        .filter(permissionGroup -> permissionGroup.getName().contains("moder") || permissionGroup.getName().contains("helper"))
                        .forEach(permissionGroup -> permissionService.removeGroup(playerData.getId(), permissionGroup.getName()));
            }
        });

    }
}
