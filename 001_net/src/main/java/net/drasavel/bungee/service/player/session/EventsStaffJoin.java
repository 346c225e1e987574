/*
 * Reports staff logins. Sessions with drasavel.staff publish "name☭ip" to Redis 15 seconds after
 * authorization. Each subscriber relays it to its local sessions that have drasavel.command.a. If
 * a bot service exists, a staff login from an IP other than the previous one is posted to a fixed
 * VK chat. Players with a linked bot account get a Discord notice based on their "enternotify"
 * property: "off" sends none, "important" sends one only on an IP change, and any other value
 * (default "all") sends one on every login.
 */
package net.drasavel.bungee.service.player.session;

import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.geo.GeoLocation;
import net.drasavel.core.util.geo.GeoUtils;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import ua.lokha.jediswrapper.JedisPubSubListener;

public class EventsStaffJoin implements Listener {

    public EventsStaffJoin() {
        // data[0] is the display name and data[1] is the host string, as published by the handler
        // below.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split("☭");

            for (Session send : Session.getSessions()) {
                if (send.hasPermission("drasavel.command.a")) {
                    send.sendTranslation("зашёл.ip", "%player%", data[0], "%ip%", data[1]);
                }
            }
        }, "staff-join");
    }

    @EventHandler
    public void on(SessionPostAuthorizationEvent event) {
        Session session = event.getSession();
        if (session.hasPermission("drasavel.staff")) {
            AsyncScheduler.later(() -> {
                // The delay and the isActive check mean that staff who leave within 15 seconds are
                // never announced.
                if (session.isActive())
                    Redis.getJedis().publish("staff-join", session.getDisplayName() + "☭" + event.getConnection().getAddress().getHostString());
            }, 15, TimeUnit.SECONDS);
        }

        //логи входа для стаффа
        BotService botService = SessionService.getInstance().getBotService();
        // Without a bot service, only the Redis announcement above takes place.
        if (botService == null) return;

        if (session.hasPermission("drasavel.staff") &&
                !session.getPreviousIp().equals(event.getConnection().getAddress().getHostString())) {
            botService.getVkBot().sendMessage(2000000001L,
                    Message.getTranslation("bot.staff_join.different_ip", Lang.RU,
                            "%staff%", session.getDisplayName()));
        }
        BotPlayer botPlayer = botService.getBotPlayerById(session.getId());
        if (botPlayer == null) return;

        String value = botPlayer.getProperties().get("enternotify", "all");
        if (value.equals("off")) return;

        // For "important", a login from the same IP as before gets no notice; only a changed IP
        // continues.
        if (session.getPreviousIp().equals(event.getConnection().getAddress().getHostString())) {
            if (value.equals("important")) return;
        }


        // The geo lookup and Discord send run off the event thread. An empty city is left out, so
        // "%geoloc%" becomes either "country" or "country/city".
        AsyncScheduler.run(() -> {
            GeoLocation geoLocation = GeoUtils.getIpGeoBaseDataByIp2(event.getConnection().getAddress().getHostString());

            botService.getDiscordBot().sendMessage(botPlayer.getDs(),
                    Message.getTranslation("оповещение_входа_бот", session.getLang(),
                            "%player%", session.getDisplayName(),
                            "%ip%", event.getConnection().getAddress().getHostString(),
                            "%geoloc%", geoLocation.getCountry() + (geoLocation.getCity().equals("") ? "" : "/" + geoLocation.getCity())));
        });
    }
}
