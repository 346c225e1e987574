/*
 * Keeps one configured guild in step with the `guilds` and `player_guilds` tables. The constructor
 * looks up the guild's database id by name and inserts a row when none exists. It then loads
 * member ids into an in-memory list, ordered by level. addPlayer and removePlayer change that list
 * at once, then write to SQL on AsyncScheduler and publish on the "guild.update" Redis channel,
 * which GuildService listens to. register and unregister attach and detach the two commands built
 * in the constructor.
 */
package net.drasavel.bungee.service.player.guild;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;

public class Guild {

	private static final Logger log = Logger.getLogger(Guild.class.getName());

	/**
	 * Database id from `guilds`, set in the constructor; it stays -1 only if the row still cannot
	 * be read after the insert.
	 */
	private int id;
	private final String name;
	/**
	 * Ordered permission groups: position plus one is the level that grants a group, so with
	 * ["moder1","moder2"] level 2 grants moder2.
	 */
	private final List<String> groups;

	private final GuildCommand commandGuild;
	private final GuildPlayersCommand commandGuildPlayers;
	/**
	 * Zero or a negative value turns down time off, as isEnableDownTime shows.
	 */
	private int downTimeSeconds;

	/**
	 * Member ids, in descending level order at load; addPlayer appends to the end.
	 */
	private final List<Integer> playersIds = new LinkedList<>();

	Guild(String name, List<String> groups, String commandGuild, String commandGuilds, int downTimeSeconds, PlayerService playerService) {
		this.name = name;
		this.groups = groups;
		this.commandGuild = new GuildCommand(commandGuild, this, playerService);
		this.commandGuildPlayers = new GuildPlayersCommand(commandGuilds, this);
		this.downTimeSeconds = downTimeSeconds;

		// -1 means no row has this name, so the guild is inserted and its generated id is read
		// back.
		this.id = syncLoadId();
		if (this.id == -1) {
			SQL.getJooq().execute("INSERT INTO `guilds`(`name`) VALUES (?)", this.name);
			this.id = syncLoadId();
		}

		// load mods
		Result<Record> records = SQL.getJooq().fetch("SELECT `name`,`player_id` \n" +
				"FROM `player_guilds` \n" +
				"JOIN `players` ON `player_id`=`players`.`id`\n" +
				"WHERE `guild_id` = ? ORDER BY `level` DESC", getId());
		// A player id that appears twice is logged and skipped, so the list holds each id once.
		for (Record record : records) {
			int player = record.get("player_id", int.class);
			if (!this.playersIds.contains(player)) {
				this.playersIds.add(player);
			} else {
				log.severe("Попытка добавить игрока " + player + " повторно отменена");
			}
		}
	}

	/**
	 * Returns the id of the first row with this name, or -1 when there is none.
	 */
	private int syncLoadId() {
		int id = -1;
		Record record = SQL.getJooq().fetchOne("SELECT `id` FROM `guilds` WHERE `name`= ? LIMIT 1", this.name);
		if (record != null) {
			id = record.get("id", Integer.class);
		}
		return id;
	}

	/**
	 * Returns this so GuildService can chain it onto the constructor call.
	 */
	public Guild register() {
		BungeeUtils.registerCommand(this.commandGuild);
		BungeeUtils.registerCommand(this.commandGuildPlayers);
		return this;
	}

	public Guild unregister() {
		BungeeUtils.unregisterCommand(this.commandGuild);
		BungeeUtils.unregisterCommand(this.commandGuildPlayers);
		return this;
	}

	public boolean isEnableDownTime() {
		return this.downTimeSeconds > 0;
	}

	/**
	 * Keeps the field and the config in step under "guilds.<name>.down-time-seconds"; guild
	 * "example" writes guilds.example.down-time-seconds.
	 */
	public void setDownTimeSeconds(int time) {
		this.downTimeSeconds = time;
		GuildService.getInstance().getConfig().setAndSave("guilds." + this.name + ".down-time-seconds", time);
	}

	/**
	 * The id is added before the async insert, so membership checks in GuildCommand see it at
	 * once; the insert gives no level, so the row gets the table's own value.
	 */
	void addPlayer(PlayerData playerData) {
		this.playersIds.add(playerData.getId());
		AsyncScheduler.run(() -> {
			SQL.getJooq().execute("INSERT INTO `player_guilds`(`player_id`, `guild_id`) VALUES (?, ?)",
					playerData.getId(), this.getId());
			this.reload();
		});
	}

	void removePlayer(PlayerData playerData) {
		// Boxing to Integer makes List.remove drop the matching value rather than the element at
		// that index.
		this.playersIds.remove(Integer.valueOf(playerData.getId()));
		AsyncScheduler.run(() -> {
			SQL.getJooq().execute("DELETE FROM `player_guilds` WHERE `player_id`=? AND `guild_id`=?",
					playerData.getId(), this.getId());

			PermissionService permissionService = GuildService.getInstance().getPermissionService();
			// After the row is deleted, every group of this guild is taken from the player,
			// whatever their level was.
			this.groups.forEach(group -> permissionService.removeGroup(playerData.getId(), group));

			this.reload();
		});
	}

	/**
	 * Changes only the SQL row; the in-memory member order stays as it was until the guild is
	 * rebuilt.
	 */
	public void setLevel(PlayerData playerData, int level) {
		AsyncScheduler.run(() -> {
			SQL.getJooq().execute("UPDATE `player_guilds` SET `level`=? WHERE `player_id`=? AND `guild_id`=?",
					level, playerData.getId(), this.getId());
			this.reload();
		});
	}

	private void reload() {
		// GuildService's listener on this channel ignores the payload, so the text sent does not
		// matter.
		Redis.getJedis().publish("guild.update", "null");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getGroups() {
		return groups;
	}

	public GuildCommand getCommandGuild() {
		return commandGuild;
	}

	public GuildPlayersCommand getCommandGuildPlayers() {
		return commandGuildPlayers;
	}

	public int getDownTimeSeconds() {
		return downTimeSeconds;
	}

	/**
	 * Returns the live list, which SessionGuild.checkUpdate also removes ids from.
	 */
	public List<Integer> getPlayersIds() {
		return playersIds;
	}
}
