/*
 * Collects one ConnectionInfo per player connection and writes them in batches to the connections
 * table. At login, preLogin splices HookKick and HookDisconnect into the player's Netty pipeline,
 * and commitConnection queues records into a shared static list. A 10-second timer hands
 * pushConnections to a single-thread executor, which snapshots and clears the list and sends one
 * multi-row insert. onEnable also registers the other analyzer listeners and a 90-day cleanup
 * query, and afterConfigReload tears all of it down and rebuilds it.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.TypeAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.AsyncSessionLoginEvent;
import net.drasavel.bungee.service.statistics.BungeeStatisticService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.JsonUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BungeeServerService;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.DatabaseCleanupService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

import org.jooq.DSLContext;
import org.jooq.InsertValuesStep11;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnalyzerService extends ConfigurableService implements Listener {
	private static final Logger log = Logger.getLogger(AnalyzerService.class.getName());

	/**
	 * Static and synchronized, shared by all committers and the pusher; pushConnections locks on
	 * the same list, so the copy and the clear happen as one step.
	 */
	private static final List<ConnectionInfo> CONNECTIONS = Collections.synchronizedList(new ArrayList<>());
	private static final TypeAdapter<ClientSettings> SETTINGS_ADAPTER = JsonUtils.GSON.getAdapter(ClientSettings.class);
	/**
	 * A single thread, so batches are written in submission order and never overlap.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("Logs Pusher %d").build());
	@Autowired
	private BukkitServerService serverService;
	@Autowired
	private BungeeServerService bungeeService;

	@Autowired
	private BungeeStatisticService statisticService;

	@Autowired
	private DatabaseCleanupService databaseCleanupService;
	private ScheduledFuture<?> task;

	@Override
	public void afterConfigReload() {
		// Disabling first cancels the old timer and queues a flush of pending records before the
		// new timer and new listener instances are created.
		onDisable();
		onEnable();
	}

	@PostConstruct
	public void onEnable() {
		String workingBungee = getConfig().getOrSet("working-bungee", "bungeecord-vm");

		BungeeUtils.registerListener(new ConnectionTimeoutPacketLogger());
		BungeeUtils.registerListener(new ChatAndCommandLoggerEvents(statisticService));
		BungeeUtils.registerListener(new LoginKickLoggerEvents());
		BungeeUtils.registerListener(new AddKickPrefixEvents());
		BungeeUtils.registerListener(new TabLoggerEvents());
		databaseCleanupService.addSlaveCleanupQuery("DELETE FROM `connections` WHERE (`join_time` < NOW() - INTERVAL 90 DAY)");
		// Starts with no delay, then repeats every 10 seconds.
		task = AsyncScheduler.timer(this::pushConnections, 0, 10, TimeUnit.SECONDS);
	}

	@PreDestroy
	public void onDisable() {
		// The timer is cancelled before the final push so no timer run races with it; the push
		// itself is only queued on EXECUTOR.
		BungeeUtils.cancelTask(task);
		pushConnections();
		BungeeUtils.disablePackage(this);
	}

	/**
	 * -128 is the lowest byte priority, so the hooks are installed before other handlers of this
	 * event run.
	 */
	@EventHandler(priority = -128)
	public void preLogin(AsyncSessionLoginEvent event) {
		ChannelWrapper channel = PlayerUtils.getChannel(event.getConnection());
		HookKick hookKick = new HookKick(event.getSession());
		// The kick hook sits after packet-encoder and the disconnect hook before inbound-boss;
		// HookDisconnect receives this same HookKick instance and the session.
		channel.getHandle().pipeline().addAfter("packet-encoder", "hook-kick", hookKick);
		channel.getHandle().pipeline().addBefore("inbound-boss", "hook-disconnect", new HookDisconnect(this, serverService, hookKick, event.getSession()));
	}


	private void pushConnections() {
		EXECUTOR.submit(() -> {
			List<ConnectionInfo> toSend;
			synchronized (CONNECTIONS) {
				// Returning here skips all SQL work when nothing was committed since the last run.
				if (CONNECTIONS.isEmpty()) {
					return;
				}
				toSend = new ArrayList<>(CONNECTIONS);
				CONNECTIONS.clear();
			}

			DSLContext create = SQL.getSlaveJooq();
			InsertValuesStep11 insertData = create.insertInto(DSL.table("connections"), DSL.field("name"), DSL.field("ip"),
					DSL.field("join_time"), DSL.field("seconds_online"), DSL.field("disconnect_reason"), DSL.field("is_close_server"),
					DSL.field("version"), DSL.field("server_ip"), DSL.field("client_settings"), DSL.field("server_id"), DSL.field("bungee_id"));
			try {
				for (ConnectionInfo connectionInfo : toSend) {
					// Each record has its own try, so a record that throws is logged and skipped
					// while the rest stay in the batch.
					try {
						String settingsJson = null;
						if (connectionInfo.getSettings() != null) {
							settingsJson = SETTINGS_ADAPTER.toJson(connectionInfo.getSettings());
						}
						// Records with a missing required field are dropped from the batch without
						// a log line.
						if (!connectionInfo.canNotValid()) {
							String reason = connectionInfo.getDisconnectReason();
							// Reasons longer than 2000 characters are cut to their first 2000.
							if (reason.length() > 2000) {
								reason = reason.substring(0, 2000);
							}
							insertData = insertData.values(connectionInfo.getName(),
									connectionInfo.getIp(),
									new Timestamp(connectionInfo.getJoinTime()),
									connectionInfo.getSecondsOnline(),
									reason,
									connectionInfo.getCloseServer(),
									connectionInfo.getVersion(),
									connectionInfo.getServerIp(),
									settingsJson,
									connectionInfo.getServer() == null ? null : connectionInfo.getServer().getId(),
									bungeeService.getServer(ServerUtils.CURRENT_SERVER_NAME).getId());
						}
					} catch (Exception e) {
						log.severe("pushPlayerConnectionInfo: \nconnectionInfo=" + connectionInfo + " \ntoSend = " + toSend);
						e.printStackTrace();
					}

				}
				// One statement inserts all accepted rows; if it fails, the snapshot is only
				// logged, because the list was already cleared.
				insertData.execute();
				log.info("[Analyzer] Отправили логи о зашедших игроках.");
			} catch (Exception e) {
				log.severe("pushConnections: insertData=" + insertData + " list=" + toSend);
				e.printStackTrace();
			}
		});
	}

	public final void commitConnection(ConnectionInfo connectionInfo) {
		CONNECTIONS.add(connectionInfo);
	}

}
