/*
 * Decides, on startup and after each config reload, whether this proxy should upload source
 * messages. It compares the current server name with the configured "weblate-upload-bungee" value
 * and passes the result to the shared message service.
 */
package net.drasavel.bungee.service.message;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.service.message.DefaultMessageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BungeeMessageService extends ConfigurableService {
    @Autowired
    private DefaultMessageService messageService;

    @Override
    public String getConfigName() {
        return "message-upload";
    }

    @Override
    public void afterConfigReload() {
        // Re-running the check means a changed server name in the config takes effect after a
        // reload, without a restart.
        onEnable();
    }

    @PostConstruct
    public void onEnable() {
        getConfig().setDescription("weblate-upload-bungee - имя банги, которая будет переодически выгружать исходные сообщения из базы в weblate");
        // "bot" is passed as the default value for the key.
        String uploadWeblate = getConfig().getOrSet("weblate-upload-bungee", "bot");
        //если это сервер из конфига, он будет выгружать сообщения из базы в веблейт
        boolean set = ServerUtils.CURRENT_SERVER_NAME.equals(uploadWeblate);
        messageService.setUploadWeblate(set);
    }
}
