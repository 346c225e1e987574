/*
 * Identifies who a punishment targets, by player id, by IP host string, or both. A missing id is
 * -1 and a missing IP is null; isEqual matches a live session against whichever is present.
 */
package net.drasavel.bungee.service.staff.punishment;

import java.io.Serializable;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.PlayerData;

public class Banned implements Serializable {

	private int playerId = -1;
	private String playerIp;

	public Banned(int playerId, String playerIp) {
		this.playerId = playerId;
		this.playerIp = playerIp;
	}

	public Banned(PlayerData playerData) {
		this(playerData.getId());
	}

	public Banned(int playerId) {
		this.playerId = playerId;
	}

	public Banned(String playerIp) {
		this.playerIp = playerIp;
	}

	public Banned(Session session) {
		this(session.getId(), session.getPendingConnection().getAddress().getHostString());
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getPlayerIp() {
		return playerIp;
	}

	public boolean hasId() {
		return playerId != -1;
	}

	public boolean hasIp() {
		return playerIp != null;
	}

	/**
	 * True when the stored id equals the session id, or when the stored IP equals the session
	 * player's host string; a target with id 7 and no IP matches only a session with id 7.
	 */
	boolean isEqual(Session session) {
		return (hasId() && session.getId() == playerId) || hasIp() && session.getPlayer().getAddress().getHostString()
				.equals(playerIp);
	}

	public Integer getId() {
		return playerId == -1 ? null : playerId;
	}
}
