/*
 * Relays staff messages over Redis pub/sub. Messages on STAFF_CHAT are shown to every online
 * session with "drasavel.chat.staff". Messages on STAFF_CHAT_ALL are published again on STAFF_CHAT
 * and STAFF_CHAT_BOT. The three inform methods only publish to one of these channels.
 * afterConfigReload runs after construction and again on each config reload: it subscribes only
 * the first time and makes sure the awarns table exists every time.
 */
package net.drasavel.bungee.service.staff;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;

import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class StaffService extends ConfigurableService {

    /**
     * Guards against subscribing twice; otherwise each reload would add another listener, and
     * every message would be delivered once per reload.
     */
    private boolean subscribed;

    @PostConstruct
    @Override
    public void afterConfigReload() {
        if (subscribed) {
            initTables();
            return;
        }
        subscribed = true;
        // The message fills the {message} placeholder of the "chat.staff" translation in each
        // recipient session's own language.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) ->
                        Session.getSessions().stream()
                                .filter(session -> session.hasPermission("drasavel.chat.staff"))
                                .forEach(session -> session.sendTranslation("chat.staff", "{message}", message)),
                StaffConstants.STAFF_CHAT);

        // messages for all chats are forwarded to both the in-game staff chat and the bot
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
                    Redis.getJedis().publish(StaffConstants.STAFF_CHAT, message);
                    Redis.getJedis().publish(StaffConstants.STAFF_CHAT_BOT, message);
                },
                StaffConstants.STAFF_CHAT_ALL);

        initTables();
    }

    /**
     * Reaches in-game staff only, through the STAFF_CHAT listener above.
     */
    public void informAdminsInChat(String message){
        Redis.getJedis().publish(StaffConstants.STAFF_CHAT, message);
    }

    /**
     * Nothing in this service listens on the bot channel, so delivery depends on whatever
     * subscribes to it.
     */
    public void informAdminInBot(String message){
        Redis.getJedis().publish(StaffConstants.STAFF_CHAT_BOT, message);
    }

    public void informAdminsInAllChats(String message){
        Redis.getJedis().publish(StaffConstants.STAFF_CHAT_ALL, message);
    }

    private void initTables() {
        // Each warning row points to players.id with cascade, so deleting a player deletes their
        // warnings. date defaults to NOW(), which the one-year count in AWarnCommand relies on.
        SQL.getJooq().execute("CREATE TABLE IF NOT EXISTS `awarns`(\n" +
                " `id` int(11) NOT NULL AUTO_INCREMENT,\n" +
                " `player_id` int(11) NOT NULL,\n" +
                " `cause` varchar(255) NOT NULL DEFAULT 'абоба',\n" +
                " `date` timestamp NOT NULL DEFAULT NOW(),\n" +
                " PRIMARY KEY (`id`),\n" +
                " FOREIGN KEY (`player_id`) REFERENCES `players` (`id`) ON DELETE CASCADE ON UPDATE CASCADE\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8 AUTO_INCREMENT=1;");
    }

}
