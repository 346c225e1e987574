/*
 * Binds one session to one guild at a level and applies that level to the permission service. The
 * constructor grants the group at the level's 1-based position and removes the guild's other
 * groups. checkUpdate handles a level below 1 by removing every group and ending the membership.
 */
package net.drasavel.bungee.service.player.guild;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.SQL;

class SessionGuild {

	private final PermissionService permissionService;
	private final Session session;
	private final Guild guild;
	private final int level;

	SessionGuild(Session session, Guild guild, int level, PermissionService permissionService) {
		this.session = session;
		this.guild = guild;
		this.level = level;
		this.permissionService = permissionService;

		// With groups [moder1, moder2], level 2 removes moder1 and adds moder2, while level 0
		// matches no position and removes both.
		int i = 1;
		for (String group : guild.getGroups()) {
			if (i++ == level) {
				permissionService.addGroup(session.getId(), group);
			} else {
				permissionService.removeGroup(session.getId(), group);
			}
		}
	}

	public Session getSession() {
		return session;
	}

	boolean checkUpdate() {
		// A level below 1 removes all groups, deletes the row on AsyncScheduler and drops the id
		// from the guild's list; false tells the caller to discard this entry.
		if (this.level < 1) {
			this.guild.getGroups().forEach(s -> permissionService.removeGroup(session.getId(), s));
			AsyncScheduler.run(() -> {
				SQL.getJooq().execute("DELETE FROM `player_guilds` WHERE `player_id`=? AND `guild_id`=?",
						this.session.getId(), this.guild.getId());
			});
			this.guild.getPlayersIds().remove(Integer.valueOf(this.session.getId()));
			return false;
		}
		return true;
	}
}
