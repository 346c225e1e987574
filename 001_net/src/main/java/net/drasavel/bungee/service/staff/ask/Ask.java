/*
 * One question row, with getters for every field and a settable moderator. remove deletes the row
 * by id on the calling thread.
 */
package net.drasavel.bungee.service.staff.ask;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.SQL;

/**
 * Вопрос игрока модераторам, строка таблицы `asks`
 */
@Getter
public class Ask {
    private final int id;
    private final int playerId;
    /**
     * Null when the row has no server_id.
     */
    private final BukkitServer server;
    private final String text;
    private final Timestamp date;
    /**
     * Модератор, который сейчас отвечает на вопрос
     */
    @Setter
    private Session moder;

    public Ask(int id, int playerId, BukkitServer server, String text, Timestamp date) {
        this.id = id;
        this.playerId = playerId;
        this.server = server;
        this.text = text;
        this.date = date;
    }

    /**
     * Удаляет вопрос: на него ответили
     */
    public void remove() {
        // Only the database row is deleted; the object keeps its fields.
        SQL.getJooq().execute("DELETE FROM `asks` WHERE `id`=?", id);
    }
}
