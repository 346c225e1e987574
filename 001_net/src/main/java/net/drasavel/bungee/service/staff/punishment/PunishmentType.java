/*
 * Lists the punishment kinds, each with a lowercase name and a list of suggestion strings, which
 * is empty for KICK and NONE. byName maps stored or typed names back to a constant.
 */
package net.drasavel.bungee.service.staff.punishment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PunishmentType {

	BAN("ban", Arrays.asList("7д", "30д")),
	MUTE("mute", Arrays.asList("10м", "20м")),
	KICK("kick", Collections.emptyList()),
	NONE("none", Collections.emptyList());

	/**
	 * Cached because values() allocates a fresh array on every call.
	 */
	private static final PunishmentType[] values = values();

	private final String name;
	private final List<String> tabTimes;

	PunishmentType(String name, List<String> tabTimes) {
		this.name = name;
		this.tabTimes = tabTimes;
	}

	public String getEnumName() {
		return name;
	}

	public List<String> getTabTimes() {
		return tabTimes;
	}

	/**
	 * Matching ignores case, so "BAN" gives BAN. A null or unknown name gives NONE instead of
	 * failing.
	 */
	public static PunishmentType byName(String typeName) {
		for(PunishmentType type : values) {
			if(type.getEnumName().equalsIgnoreCase(typeName)) return type;
		}
		return NONE;
	}
}
