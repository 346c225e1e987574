package net.drasavel.bungee.service.locale;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.PlayerUtils;
import net.md_5.bungee.api.event.PostLoginEvent;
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
        channel.getHandle().pipeline().addAfter("packet-encoder", "locale", handlerAdapter);
    }
}
