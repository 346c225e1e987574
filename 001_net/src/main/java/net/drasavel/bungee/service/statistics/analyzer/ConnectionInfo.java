/*
 * Immutable record of one player connection, queued by AnalyzerService and mapped field by field
 * onto a row of the connections table.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import lombok.Getter;
import lombok.ToString;
import net.drasavel.core.api.BukkitServer;
import net.md_5.bungee.protocol.packet.ClientSettings;

@ToString
@Getter
class ConnectionInfo {
	private final String name;
	private final String ip;
	private final long joinTime;
	/**
	 * Boxed so that a missing value can be detected and the record rejected by canNotValid.
	 */
	private final Integer secondsOnline;
	private final String disconnectReason;
	private final Boolean closeServer;
	private final int version;
	private final String serverIp;
	private final ClientSettings settings;
	private final BukkitServer server;

	public ConnectionInfo(String name, String ip, long joinTime, Integer secondsOnline, String disconnectReason, Boolean closeServer, int version, String serverIp, ClientSettings settings, BukkitServer server) {
		this.name = name;
		this.ip = ip;
		this.joinTime = joinTime;
		this.secondsOnline = secondsOnline;
		this.disconnectReason = disconnectReason;
		this.closeServer = closeServer;
		this.version = version;
		this.serverIp = serverIp;
		this.settings = settings;
		this.server = server;
	}

	/**
	 * True makes AnalyzerService skip the record; settings, server and serverIp are not checked,
	 * so null values there still pass.
	 */
	public boolean canNotValid() {
		return name == null || ip == null || joinTime == 0 || secondsOnline == null || disconnectReason == null || closeServer == null;
	}
}
