/*
 * Carries a punishment between servers as Java-serialized bytes. serialize turns the whole object
 * into a byte array for the channel named by CHANNEL, and deserialize rebuilds it through
 * ClassLoaderUtils and casts the result. Time and duration travel as plain longs rather than
 * Timestamps.
 */
package net.drasavel.bungee.service.staff.punishment;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import net.drasavel.core.util.ClassLoaderUtils;

import org.apache.commons.lang3.SerializationUtils;

public class PunishmentPacket implements Serializable {

	/**
	 * Fixed so that bytes written by one side still deserialize on the other, as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 3360862177290533710L;

	public static final byte[] CHANNEL = "drasavel-punishment".getBytes(StandardCharsets.UTF_8);

	private PunishmentType punishmentType;
	private int playerId;
	private String playerIp;
	private int punishBy;
	private long punishmentTime;
	private long punishmentDuration;
	private String punishmentCause;
	private boolean broadcast;

	public byte[] serialize() {
		return SerializationUtils.serialize(this);
	}

	public static PunishmentPacket deserialize(byte[] packetData) {
		// A payload that deserializes to any other class throws ClassCastException at this cast.
		return (PunishmentPacket) ClassLoaderUtils.deserialize(packetData);
	}

	/**
	 * Returns false only when the cause equals a fixed placeholder text, ignoring case; any other
	 * cause counts as a real one.
	 */
	public boolean haveCause() {
		return !punishmentCause.equalsIgnoreCase("Не указана");
	}

	public PunishmentPacket(PunishmentType punishmentType, int playerId, String playerIp,
		int punishBy, long punishmentTime, long punishmentDuration, String punishmentCause,
		boolean broadcast) {

		this.punishmentType = punishmentType;
		this.playerId = playerId;
		this.playerIp = playerIp;
		this.punishBy = punishBy;
		this.punishmentTime = punishmentTime;
		this.punishmentDuration = punishmentDuration;
		this.punishmentCause = punishmentCause;
		this.broadcast = broadcast;
	}

	public PunishmentType getPunishmentType() {
		return punishmentType;
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getPlayerIp() {
		return playerIp;
	}

	public int getPunishBy() {
		return punishBy;
	}

	public long getPunishmentTime() {
		return punishmentTime;
	}

	public long getPunishmentDuration() {
		return punishmentDuration;
	}

	public String getPunishmentCause() {
		return punishmentCause;
	}

	public boolean isBroadcast() {
		return broadcast;
	}
}
