package net.drasavel.bungee.service.player.mail;

import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.Lang;

/**
 * Письмо из почты игрока (таблица `mail`)
 */
public class Mail {
    private final int id;
    private final String sender;
    private final String text;
    private final long time;

    /**
     * @param sender имя отправителя для показа, "admin" - ответ модератора
     * @param time   время отправки в миллисекундах
     */
    public Mail(int id, String sender, String text, long time) {
        this.id = id;
        this.sender = sender;
        this.text = text;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    /**
     * Сколько времени прошло с отправки письма, на языке игрока
     */
    public String getTime(Lang lang) {
        // Elapsed time is measured against the current clock, e.g. a mail sent 90000 ms ago reads
        // as 90 seconds.
        return TimeUtils.display(System.currentTimeMillis() - time, lang, true, true, true, true, false);
    }
}
