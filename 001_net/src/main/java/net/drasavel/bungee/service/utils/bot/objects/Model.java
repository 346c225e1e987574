package net.drasavel.bungee.service.utils.bot.objects;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Модель (таблица models): кто её создал, название и когда создана
 */
@Data
@AllArgsConstructor
public class Model {

    /**
     * The constructor argument order follows the field order.
     */
    private int id;
    private int creator;
    private String name;
    private Timestamp time;

}
