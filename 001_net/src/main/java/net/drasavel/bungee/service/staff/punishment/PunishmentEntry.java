/*
 * Holds one stored punishment read from a database record. fromRecord maps the type, issuer,
 * target, start time, expiry and cause columns into an immutable entry. isEnd compares the stored
 * expiry against the current clock.
 */
package net.drasavel.bungee.service.staff.punishment;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Record;

public class PunishmentEntry {

	private final PunishmentType punishmentType;
	private final int bannedBy;
	private final Banned banned;
	private final Timestamp punishmentTime;
	private final Timestamp punishmentDuration;
	private final String cause;

	PunishmentEntry(PunishmentType punishmentType, int bannedBy, Banned banned,
		Timestamp punishmentTime, Timestamp punishmentDuration, String cause) {

		this.punishmentType = punishmentType;
		this.bannedBy = bannedBy;
		this.banned = banned;
		this.punishmentTime = punishmentTime;
		this.punishmentDuration = punishmentDuration;
		// A null cause is stored as an empty string, so getCause never returns null.
		this.cause = StringUtils.defaultString(cause);
	}

	/**
	 * punishmentDuration holds the expires_on column, an instant rather than a length, so the
	 * entry has ended once that instant is earlier than now.
	 */
	public boolean isEnd() {
		return this.punishmentDuration.getTime() < System.currentTimeMillis();
	}

	public static PunishmentEntry fromRecord(Record record) {
		PunishmentType type = PunishmentType.byName(record.get("type", String.class));
		int bannedBy = record.get("banned_by", int.class);

		String playerIp = record.get("player_ip", String.class);
		// A row with an IP is treated as an IP punishment: the id stays -1, so hasId is false and
		// only the IP can match. player_id is read only when player_ip is null.
		int playerId = -1;
		if(playerIp == null) {
			playerId = record.get("player_id", int.class);
		}

		Banned banned = new Banned(playerId, playerIp);
		Timestamp time = record.get("time", Timestamp.class);
		Timestamp expiresOn = record.get("expires_on", Timestamp.class);
		String cause = record.get("cause", String.class);

		return new PunishmentEntry(type, bannedBy, banned, time, expiresOn, cause);
	}

	public PunishmentType getPunishmentType() {
		return punishmentType;
	}

	public int getBannedBy() {
		return bannedBy;
	}

	public Banned getBanned() {
		return banned;
	}

	public Timestamp getPunishmentTime() {
		return punishmentTime;
	}

	public Timestamp getPunishmentDuration() {
		return punishmentDuration;
	}

	public String getCause() {
		return cause;
	}
}
