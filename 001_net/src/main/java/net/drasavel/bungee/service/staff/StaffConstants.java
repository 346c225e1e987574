/*
 * Holds the Redis channel names used by the staff chat; the private constructor stops
 * instantiation.
 */
package net.drasavel.bungee.service.staff;

public class StaffConstants {

    public static final String STAFF_CHAT = "chat.staff";

    public static final String STAFF_CHAT_BOT = "chat.staff.bot";

    public static final String STAFF_CHAT_ALL = "chat.staff.all";

    private StaffConstants() {
    }
}
