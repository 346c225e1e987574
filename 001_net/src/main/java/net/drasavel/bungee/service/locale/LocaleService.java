/*
 * Wires per-player localisation. After login it inserts a LocaleHandlerAdapter into the player's
 * Netty pipeline. Whenever the client reports its settings, the session language switches to the
 * client's language if the server has one for it.
 */
package net.drasavel.bungee.service.locale;

import java.util.Locale;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Lang;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.SettingsChangedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.netty.ChannelWrapper;

import org.springframework.stereotype.Service;

@Service
public class LocaleService implements Listener {
    @EventHandler(priority = -128)
    public void preLogin(PostLoginEvent event){
        ChannelWrapper channel = PlayerUtils.getChannel(event.getPlayer().getPendingConnection());
        LocaleHandlerAdapter handlerAdapter = new LocaleHandlerAdapter(Session.getSession(event.getPlayer()));
        // Outbound messages travel from tail to head, so a handler added after the encoder sees
        // packet objects before they are encoded.
        channel.getHandle().pipeline().addAfter("packet-encoder", "locale", handlerAdapter);
    }

    /**
     * Язык игрока следует за языком клиента, если такой язык есть у сервера
     */
    @EventHandler
    public void onSettings(SettingsChangedEvent event) {
        Session session = Session.getSession(event.getPlayer());
        Locale locale = event.getPlayer().getLocale();
        // Only the language part of the locale is used, e.g. "en" from en_US; when forName gives
        // null the session keeps its current language.
        Lang lang = locale == null ? null : Lang.forName(locale.getLanguage());
        if (session != null && lang != null) {
            session.setLang(lang);
        }
    }
}
