package net.drasavel.bungee.service.utils.bot.objects;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Выговор сотруднику (таблица bot_reprimands), active = 1 пока выговор не снят
 */
@Data
@AllArgsConstructor
public class Reprimand {

    private int id;
    private int playerId;
    private String reason;
    private Timestamp date;
    /**
     * An int, not a boolean: 1 while the reprimand is active.
     */
    private int active;

}
