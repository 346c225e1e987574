/*
 * Tracks a party's leader id, its creation time in epoch milliseconds and an insertion-ordered set
 * of member ids. It round-trips them through a JSON string with keys "partyOwner", "createdAt" and
 * "partyMembers".
 */
package net.drasavel.core.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

public class Party {

    private static final JsonParser parser = new JsonParser();

    private int leaderId;
    private long creationTime;
    private Set<Integer> members = new LinkedHashSet<>();

    /**
     * The leader is added as the first member, and the creation time is taken from the current
     * clock.
     */
    public Party(int leaderId) {
        this.leaderId = leaderId;
        this.creationTime = System.currentTimeMillis();
        this.members.add(leaderId);
    }

    /**
     * Returns the live set, so changes made by callers alter the party itself.
     */
    public Set<Integer> getMembers() {
        return this.members;
    }

    public String asJSON() {
        JsonObject schema = new JsonObject();

        schema.addProperty("partyOwner", this.leaderId);
        schema.addProperty("createdAt", this.creationTime);

        JsonArray partyMembers = new JsonArray();
        this.members.forEach(partyMembers::add);

        schema.add("partyMembers", partyMembers);

        return schema.toString();
    }

    /**
     * Malformed JSON or a missing key throws straight to the caller. Example: owner 5 with members
     * [5, 7] gives the set {5, 7}, because the set does not duplicate the leader that the
     * constructor already added.
     */
    public static Party fromJSON(String json) {
        JsonObject schema = parser.parse(json).getAsJsonObject();

        int ownerId = schema.get("partyOwner").getAsInt();
        long createAt = schema.get("createdAt").getAsLong();

        Party party = new Party(ownerId);
        party.creationTime = createAt;

        schema.get("partyMembers").getAsJsonArray().forEach(element -> {
            party.members.add(element.getAsInt());
        });

        return party;
    }

    public int getLeaderId() {
        return this.leaderId;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    @Override
    public String toString() {
        return "Party(leaderId=" + getLeaderId() + ", creationTime=" + getCreationTime() + ", members=" + getMembers()
                + ")";
    }

    /**
     * Keeps the given set itself as the member set and adds no leader to it.
     */
    public Party(int leaderId, long creationTime, Set<Integer> members) {
        this.leaderId = leaderId;
        this.creationTime = creationTime;
        this.members = members;
    }
}
