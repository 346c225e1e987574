/*
 * Puts skin textures on a connection's login profile. When a session is authorized, the skin
 * stored for that session id is loaded and applied. When a server sends a message on
 * "drasavel:skin-update" toward a player, its payload gives a new value and signature. setSkin
 * replaces the profile's properties with a single "textures" property. If no profile exists yet,
 * it builds one and writes it into InitialHandler's private field by reflection.
 */
package net.drasavel.bungee.service.skin;

import java.lang.reflect.Field;

import lombok.SneakyThrows;
import net.drasavel.bungee.api.AsyncSessionAuthorizationEvent;
import net.drasavel.core.api.Skin;
import net.drasavel.core.api.SkinService;
import net.drasavel.core.util.ClassLoaderUtils;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.connection.LoginResult;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BungeeSkinService implements InitializingBean, Listener {

    @Autowired
    private SkinService skinService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The channel is registered once the service's properties are set, so that plugin messages
        // on this tag reach the listener below.
        BungeeCord.getInstance().registerChannel("drasavel:skin-update");
    }

    @EventHandler
    public void on(AsyncSessionAuthorizationEvent event) {
        Skin skinData = skinService.loadSkin(event.getSession().getId());
        setSkin(event.getConnection(), skinData.getValue(), skinData.getSignature());
    }

    @EventHandler
    public void on(PluginMessageEvent event) {
        // Only messages headed to a player are handled, since the skin is applied to that player's
        // pending connection.
        if (event.getReceiver() instanceof ProxiedPlayer && event.getTag().equals("drasavel:skin-update")) {
            // The payload must deserialize to a String shaped as "value☭signature"; fewer than two
            // parts makes data[1] throw.
            String[] data = ((String) ClassLoaderUtils.deserialize(event.getData())).split("☭");
            setSkin(((ProxiedPlayer) event.getReceiver()).getPendingConnection(), data[0], data[1]);
        }
    }

    /**
     * Resolved once per instance with forced access, so the later set call can write the private
     * loginProfile field.
     */
    private final Field InitialHandler_loginProfile = FieldUtils.getDeclaredField(InitialHandler.class, "loginProfile", true);

    /**
     * SneakyThrows lets the checked exception from Field.set escape without a throws clause.
     */
    @SneakyThrows
    private void setSkin(PendingConnection connection, String value, String signature){
        // The cast requires the connection to be BungeeCord's InitialHandler.
        InitialHandler handler = (InitialHandler) connection;

        LoginResult profile = handler.getLoginProfile();
        LoginResult.Property[] textures = new LoginResult.Property[]{
                new LoginResult.Property("textures", value, signature)
        };
        if (profile != null) {
            // This replaces the whole property array, so any properties other than textures are
            // dropped.
            profile.setProperties(textures);
        } else {
            // no login profile yet (e.g. offline mode): create one and inject it via reflection
            profile = new LoginResult(handler.getUUID(), handler.getName(), textures);
            InitialHandler_loginProfile.set(handler, profile);
        }
    }

}
