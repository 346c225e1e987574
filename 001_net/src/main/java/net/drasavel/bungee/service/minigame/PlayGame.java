/*
 * Holds one queue entry: a party (solo players as a party of one), the group it asked for, the map
 * names it accepts and when it joined. partyLang stays RU until it is set.
 */
package net.drasavel.bungee.service.minigame;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Party;

@ToString
@AllArgsConstructor
public class PlayGame
{
	/**
	 * Milliseconds, set at construction by the three-argument constructor; startGame turns it into
	 * seconds waited.
	 */
	private long startTime;
	private Party party;
	private GameGroup requestedGroup;
	private List<String> searchMaps;
	@Setter
	private Lang partyLang = Lang.RU;

	public PlayGame(Party party, GameGroup requestedGroup, List<String> mapNames)
	{
		this.party = party;
		this.requestedGroup = requestedGroup;
		this.searchMaps = mapNames;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * True when specific maps were requested; an empty list means any map.
	 */
	public boolean isSearchingMaps()
	{
		return !searchMaps.isEmpty();
	}

	public long getStartTime()
	{
		return startTime;
	}

	public Party getParty()
	{
		return party;
	}

	public GameGroup getRequestedGroup()
	{
		return requestedGroup;
	}

	public List<String> getSearchMaps()
	{
		return searchMaps;
	}

	public Lang getPartyLang()
	{
		return partyLang;
	}
}
