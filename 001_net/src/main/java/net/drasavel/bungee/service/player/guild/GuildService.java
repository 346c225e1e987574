/*
 * Spring service that builds Guild objects from config and gives player sessions their guild
 * permission groups. On init it stores a static instance for Guild and the commands and subscribes
 * a reload to two Redis channels. It then turns each key under "guilds" into a registered Guild
 * and reloads every current session. A session reload runs one SQL query for the memberships of
 * all given sessions. Each membership row becomes a SessionGuild, which sets the player's groups,
 * and the list is stored as "guilds" session metadata. A config reload disables, unregistering and
 * clearing, before it enables again.
 */
package net.drasavel.bungee.service.player.guild;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class GuildService extends ConfigurableService implements Listener {

	private static final Logger log = Logger.getLogger(GuildService.class.getName());

	/**
	 * Set in onInit; getInstance returns null before then.
	 */
	private static GuildService instance;

	/**
	 * Searched in order by getGuildById and getGuildByName, each taking the first match.
	 */
	private final List<Guild> guilds = new LinkedList<>();

	@Autowired
	private OnlinePlayerService onlinePlayerService;
	@Autowired
	private DisplayNameService displayNameService;
	@Autowired
	private PermissionService permissionService;
	@Autowired
	private PlayerService playerService;

	@PostConstruct
	public void onInit() {
		instance = this;

		// The cast picks JedisPubSubListener as the lambda's type; channel and message are not
		// used.
		Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> this.reload(),
				"prefix_suffix.update");
		Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> this.reload(),
				"guild.update");

		this.onEnable();
	}

	@Override
	public void afterConfigReload() {
		this.onDisable();
		this.onEnable();
	}

	public void onEnable() {
		Config config = this.getConfig();

		config.setDescription("guild - это организация с разными уровнями должности\n" +
				"groups - группы по порядку, которые будут выдаваться разным игрокам организации\n" +
				"command-guild - название команды управления организацией\n" +
				"command-guilds - команда списка членов организации\n" +
				"down-time-seconds - время до понижения на -1 левел");

		// Defaults for an "example" guild; 24 * 60 * 60 is 86400 seconds, one day.
		config.setDefault("guilds.example.groups", Arrays.asList("moder1", "moder2"));
		config.setDefault("guilds.example.command-guild", "guild");
		config.setDefault("guilds.example.command-guilds", "guilds");
		config.setDefault("guilds.example.down-time-seconds", 24 * 60 * 60);

		for (String guild : config.getKeys("guilds")) {
			// A guild that fails to build is logged by its key and skipped, so the other guilds
			// still load.
			try {
				this.guilds.add(new Guild(
						guild,
						config.getStringList("guilds." + guild + ".groups"),
						config.getString("guilds." + guild + ".command-guild"),
						config.getString("guilds." + guild + ".command-guilds"),
						config.getInt("guilds." + guild + ".down-time-seconds"),
						this.playerService
				).register());
			} catch (Exception e) {
				log.severe("guilds." + guild);
				e.printStackTrace();
			}
		}

		// Runs after the list is filled, so getGuildById can resolve the guild ids found in each
		// session's rows.
		this.updateAll();
	}

	public void updateAll() {
		this.reloadSession(new ArrayList<>(Session.getSessions()));
	}

	@PreDestroy
	public void onDisable() {
		// Commands are unregistered before the list is cleared, since after clearing nothing
		// refers to them.
		this.guilds.forEach(Guild::unregister);
		this.guilds.clear();
	}

	@EventHandler
	public void onPlayerAuthorizationJoinEvent(SessionPostAuthorizationEvent event) {
		Session session = event.getSession();
		// Reloads just the session that has finished authorizing.
		this.reloadSession(Collections.singletonList(session));
	}

	private void checkGuilds(Session session) {
		List<SessionGuild> guilds = (List<SessionGuild>) session.getMetadata("guilds");

		if (guilds == null) {
			return;
		}

		// checkUpdate is not a pure test: for a level below 1 it also removes the groups and
		// deletes the membership row.
		guilds.removeIf(guild -> !guild.checkUpdate());

		if (guilds.isEmpty()) {
			session.removeMetadata("guilds");
		}
	}

	void reloadSession(List<Session> sessions) {
		// An empty list returns early, so the IN query is never built with no ids.
		if (sessions.isEmpty()) {
			return;
		}

		AsyncScheduler.run(() -> {

			// Guava's transform gives a view that calls getId whenever an element is read.
			List<Integer> playerIds = Lists.transform(sessions, Session::getId);

			// Loads permission data for all players in one call, before SessionGuild adds and
			// removes groups.
			this.permissionService.preloadCache(playerIds);
			// DSL.list renders the ids as a comma-separated list of bind values in place of the
			// single ?, so ids 5 and 9 become IN(5, 9).
			Result<Record> records = SQL.getJooq().fetch("SELECT `player_id`, `guild_id`, `level`, `last_change` FROM `player_guilds` WHERE `player_id` IN(?)", DSL.list(Lists.transform(playerIds, DSL::val)));

			// With no rows for any player, no session's metadata is changed.
			if (records.isEmpty()) {
				return;
			}

			// Groups the rows by player id, so each session reads only its own memberships.
			Map<Integer, Result<Record>> playerMap = records.intoGroups(record -> record.get("player_id", int.class));

			for (Session session : sessions) {
				Result<Record> playerGuilds = playerMap.get(session.getId());

				if (playerGuilds == null || playerGuilds.isEmpty()){
					log.info(String.format("Игрок %s не состоит ни в одной гильдии", session.getName()));
					continue;
				}

				List<SessionGuild> guilds = new LinkedList<>();

				for (Record playerGuild : playerGuilds) {
					// A guild id in the database that matches no configured guild is logged and
					// skipped.
					Guild guild = this.getGuildById(playerGuild.get("guild_id", int.class));

					if (guild == null) {
						log.severe(String.format("Игрок %s состоит в организации, которой нету.", session.getName()));
						continue;
					}

					// The constructor already grants or removes groups; checkUpdate then deals
					// with a level below 1.
					SessionGuild sessionGuild = new SessionGuild(session, guild, playerGuild.get("level", int.class), this.permissionService);
					if (sessionGuild.checkUpdate()) {
						guilds.add(sessionGuild);
					}
				}

				// Stores null when nothing remains, so checkGuilds then returns at its null check.
				session.setMetadata("guilds", guilds.isEmpty() ? null : guilds);
				this.checkGuilds(session);
			}
		});
	}

	private List<SessionGuild> getGuildsBySession(Session session) {
		return (List<SessionGuild>) session.getMetadata("guilds");
	}

	private Guild getGuildById(int id) {
		// Returns null when no loaded guild has this id.
		return guilds.stream().filter(guild -> guild.getId() == id).findFirst().orElse(null);
	}

	public Guild getGuildByName(String name) {
		return guilds.stream().filter(guild -> guild.getName().equals(name)).findFirst().orElse(null);
	}

	public List<Guild> getGuilds() {
		return guilds;
	}

	public OnlinePlayerService getOnlinePlayerService() {
		return onlinePlayerService;
	}

	public DisplayNameService getDisplayNameService() {
		return displayNameService;
	}

	public PermissionService getPermissionService() {
		return permissionService;
	}

	public PlayerService getPlayerService() {
		return playerService;
	}

	public static GuildService getInstance() {
		return instance;
	}
}
