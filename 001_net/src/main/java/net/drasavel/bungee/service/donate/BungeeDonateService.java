/*
 * Polls the commands_que table every 20 seconds for pending type-1 commands that belong to this
 * server name and are due. It runs each one as a proxy console command, then marks the successful
 * ones as completed. The server name comes from "server-name" in the "donate" config, with
 * "bungee" as the default, and is read again on config reload.
 */
package net.drasavel.bungee.service.donate;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.ProxyServer;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.stereotype.Service;

@Service
public class BungeeDonateService extends ConfigurableService {

	private static final Logger log = Logger.getLogger(BungeeDonateService.class.getName());

	private String serverName;

	@Override
	public String getConfigName() {
		return "donate";
	}

	@PostConstruct
	public void onInit() {
		// The 20-second initial delay means onEnable() below has set serverName before the first
		// query runs.
		AsyncScheduler.timer(() -> {
			// A row is due when when_to_perform is null or not later than NOW().
			Result<Record> records = SQL.getJooq().fetch("SELECT `id`,`player_id`, `command` FROM `commands_que` WHERE `is_completed`=FALSE AND (`when_to_perform` IS NULL OR `when_to_perform` <= NOW())AND `server_name`=? AND `type`=1", serverName);

			List<CompleteCommand> need = new LinkedList<>();

			records.forEach(record -> {
				int id = record.get("id", int.class);
				String command = record.get("command", String.class);

				need.add(new CompleteCommand(id, command));
			});

			completeIfNeed(need);

		}, 20, 20, TimeUnit.SECONDS);

		onEnable();
	}

	@Override
	public void afterConfigReload() {
		onEnable();
	}

	public void onEnable() {
		serverName = getConfig().getOrSet("server-name", "bungee");
	}

	/**
	 * An empty list returns early, and the function makes no database write.
	 */
	public void completeIfNeed(List<CompleteCommand> list) {
		if (list.isEmpty()) {
			return;
		}

		List<String> completed = new LinkedList<>();

		list.forEach(complete -> {
			try {
				int id = complete.getId();
				String command = complete.getCommand();

				if (command.startsWith("/")) {
					// A leading slash is stripped, so "/give x" is dispatched as "give x".
					command = command.substring(1);
				}

				log.info("Выполняем команду: /" + command);

				ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), command);

				completed.add(String.valueOf(id));
			} catch (Exception e) {
				// A failed command is not added to completed, so it stays pending and is picked up
				// again on the next poll.
				log.severe("Ошибка выполения команды: " + complete);
				e.printStackTrace();
			}
		});

		if (!completed.isEmpty()) {
			// All successful ids go into one update, for example ids 5 and 9 give "IN (5,9)".
			AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `commands_que` SET `is_completed`=TRUE, `complete_date`=CURRENT_TIMESTAMP WHERE `id` IN (" + String.join(",", completed) + ")"));
		}
	}

	/**
	 * Pairs a queue row id with its command text so the row can be marked after the command runs.
	 */
	private static class CompleteCommand {
		private final int id;
		private final String command;

		private CompleteCommand(int id, String command) {
			this.id = id;
			this.command = command;
		}

		public int getId() {
			return id;
		}

		public String getCommand() {
			return command;
		}

	}
}
