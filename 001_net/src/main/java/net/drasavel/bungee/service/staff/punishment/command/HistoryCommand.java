/*
 * Builds a text report of every punishment recorded for one player and replies with the result of
 * uploading it to a paste service. execute resolves the player by name, and checkPunishment loads
 * the history synchronously. It writes one section per punishment type with its entry count, and
 * each entry lists date, issuer, cause and length in order of punishment time. Colour codes are
 * stripped before upload.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.util.ChatComponentUtils;
import net.drasavel.core.util.PasteUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HistoryCommand extends BungeeCommand {

    /**
     * One formatter instance is shared by every call of checkPunishment.
     */
    private final SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Both services are field-injected by Spring after construction, so they are not set while the
     * constructor runs.
     */
    @Autowired private DisplayNameService displayNameService;
    @Autowired private PunishmentService punishmentService;

    public HistoryCommand() {
        super("history", "drasavel.libs.command.history");
    }

    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        return event.getGlobalPlayers();
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSize(1);
        // The report is built and uploaded inside the player-data callback, on whatever thread
        // getPlayerData calls it from.
        event.getPlayerData(event.arg(0), playerData -> {
            String info = checkPunishment(new StringBuilder("§7Наказания игрока "), playerData);

            String paste = PasteUtils.paste("drasavel History", "История наказаний игрока " + playerData.getName(), ChatComponentUtils.removeColors(info));
            event.getSender().sendMessage("Result here: " + paste);
        });
    }

    private String checkPunishment(StringBuilder punishmentInfo, PlayerData check) {
        punishmentInfo.append(displayNameService.getDisplayName(check.getId())).append(":\n");
        Map<PunishmentType, Collection<PunishmentEntry>> info = punishmentService.syncLoadPunishmentHistory(check);

        info.forEach((type, entries) -> {
            punishmentInfo.append(String.format("%s(%d):\n", type.name(), entries.size()));
            // Sorted ascending by punishment time, so the oldest entry of each type comes first.
            entries.stream().sorted(Comparator.comparing(PunishmentEntry::getPunishmentTime)).forEach(punishmentEntry -> {
                long time = punishmentEntry.getPunishmentTime().getTime();
                long duration = punishmentEntry.getPunishmentDuration().getTime();

                punishmentInfo.append("    [").append(formattedDate.format(new Date(time))).append("] ");
                punishmentInfo.append(String.format("Наказан пользователем: %s", displayNameService.getDisplayName(punishmentEntry.getBannedBy())));
                // The length is the duration timestamp minus the punishment timestamp, in seconds:
                // time 1,000,000 and duration 4,600,000 give 3600 seconds, always formatted in
                // Russian whatever the sender's language.
                punishmentInfo.append(" §7за ").append(punishmentEntry.getCause()).append(" §7на ").append(TimeUtils.displaySecond(-(time - duration) / 1000, Lang.RU)).append("\n");
            });
        });
        return punishmentInfo.toString();
    }
}
