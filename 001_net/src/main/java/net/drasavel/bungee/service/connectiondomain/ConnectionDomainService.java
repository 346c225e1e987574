/*
 * Kicks players who joined through an address that the configured pattern does not match, unless
 * they hold the bypass permission or registered less than 48 hours ago. The pattern is compiled
 * from config when the bean is built and compiled again after each config reload, and the
 * post-authorization handler tests each session's server address against it.
 */
package net.drasavel.bungee.service.connectiondomain;

import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.stereotype.Service;

@Service
public class ConnectionDomainService extends ConfigurableService implements Listener {

	private static final Logger log = Logger.getLogger(ConnectionDomainService.class.getName());

	private Pattern regex;

	@Override
	public void afterConfigReload() {
		// Recompiles so the handler sees the new pattern; the field is replaced as a whole.
		onEnable();
	}

	@PostConstruct
	public void onEnable() {
		regex = Pattern.compile(getConfig().getOrSet("regex", "[a-zA-Z]+"));
	}

	@EventHandler(priority = 0)
	public void on(SessionPostAuthorizationEvent event) {
		Session session = event.getSession();
		String serverIp = PlayerUtils.getServerIp(event.getConnection());

		if (!regex.matcher(serverIp).find() && !session.hasPermission("drasavel.connectiondomain.bypass")) {
			// 48 * 60 * 60 * 1000 = 172,800,000 ms, which is 48 hours and fits in an int. The
			// registration value is compared as a millisecond timestamp, so newer accounts are
			// only logged.
			if (System.currentTimeMillis() - session.getPlayerData().getRegistration() > 48 * 60 * 60 * 1000) {
				log.info("Кикаем " + session.getName() + ", просим не входить по прямому айпи, он вошел через "
						+ serverIp);
				// The kick reason is translated into the session's language.
				PlayerUtils.disconnect(session.getPendingConnection(),
						Message.getTranslation("входите_по_корректному_адресу", session.getLang()));
			} else {
				log.info("Игрок " + session.getName() + " вошел по прямому айпи " + serverIp
						+ ", но еще не прошло 2 дня после регистрации, по этому не кикаем.");
			}
		}
	}
}
