/*
 * Keeps each session's display-name prefix up to date and applies it to the player's display name.
 * After authorization, a hidden-prefix flag is loaded asynchronously from player_hidden_prefixes,
 * and then the prefix is computed. Permission changes recompute one session, and a reload of the
 * display-name service recomputes every session. update() stores the chosen prefix as "prefix"
 * metadata, which the PostLoginEvent handler reads.
 */
package net.drasavel.bungee.service.displayname;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.PermissionPlayerChangeEvent;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServiceReloadEvent;
import net.drasavel.core.service.displayname.DefaultDisplayNameService;
import net.drasavel.core.service.displayname.Prefix;
import net.maxim724.event.api.method.Subscribe;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BungeeDisplayNameService implements Listener {

	@Autowired
	private DefaultDisplayNameService displayNameService;

	@Subscribe
	public void on(ServiceReloadEvent event) {
		if (event.getService() instanceof DisplayNameService) {
			Session.getSessions().forEach(this::update);
		}
	}

	@EventHandler(priority = -64)
	public void onPlayerJoinEvent(SessionPostAuthorizationEvent event) {
		Session session = event.getSession();
		// The database lookup runs off the event thread, and the flag is stored before update() so
		// the computation sees it.
		AsyncScheduler.run(() -> {
			// determine hidden prefix
			Record record = SQL.getJooq().fetchOne("SELECT * FROM `player_hidden_prefixes` WHERE `player_id`=?", session.getId());
			boolean hidden = false;

			if (record != null) {
				// A non-zero hidden column means hidden. A missing row leaves it false.
				hidden = record.get("hidden", Integer.class) != 0;
			}

			session.setMetadata("hidden-prefix", hidden);

			update(event.getSession());
		});
	}

	@EventHandler(priority = -64)
	public void onPlayerJoinEvent(PostLoginEvent event) {
		Session session = Session.getSession(event.getPlayer());

		if (session != null && session.isAuthorized()) {
			// If the async update has not stored a prefix yet, the display name is left alone
			// here.
			String prefix = session.getMetadata("prefix", String.class);

			if (prefix != null) {
				event.getPlayer().setDisplayName(prefix + event.getPlayer().getName());
			}
		}
	}

	@Subscribe
	public void onPermissionPlayerChangeEvent(PermissionPlayerChangeEvent event) {
		Session session = Session.getSession(event.getPlayerId());
		if (session != null) {
			update(session);
		}
	}

	private void update(Session session) {
		// hasMetadata is checked first because the Boolean would otherwise be unboxed from an
		// absent value.
		boolean hiddenPrefix = session.hasMetadata("hidden-prefix") && session.getMetadata("hidden-prefix", Boolean.class);

		// The list order decides and the first match wins. Example: [admin (hideable), vip] for a
		// session that has both permissions and a hidden flag gives the vip prefix.
		String prefix = displayNameService.getPrefixes().stream()
				.filter(e -> session.hasPermission(e.getPermission()) && !(e.isHideable() && hiddenPrefix))
				.map(Prefix::getPrefix)
				.findFirst()
				.orElse(displayNameService.getDefaultPrefix());

		session.setMetadata("prefix", prefix);

		ProxiedPlayer player = session.getPlayer();
		// Without a connected player only the metadata is updated.
		if (player != null) {
			player.setDisplayName(prefix + player.getName());
		}
	}
}
