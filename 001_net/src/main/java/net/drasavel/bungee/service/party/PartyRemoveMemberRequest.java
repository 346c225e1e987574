/*
 * Kick request carried on the party.remove_member channel, holding the kicking leader's id and the
 * target's id, and serialized to and from JSON with a single shared Gson adapter. fromJSON logs
 * and returns null when the adapter throws IOException, and listeners drop the message in that
 * case.
 */
package net.drasavel.bungee.service.party;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.logging.Logger;

final class PartyRemoveMemberRequest {

    private static final Logger log = Logger.getLogger(PartyRemoveMemberRequest.class.getName());
    private static final Gson gson = new Gson();
    private static final TypeAdapter<PartyRemoveMemberRequest> requestAdapter = gson.getAdapter(PartyRemoveMemberRequest.class);

    /**
     * Id of the player issuing the kick, compared with the target's party id.
     */
    private int senderId;
    /**
     * Id of the player to be removed.
     */
    private int sessionId;

    public String asJSON() {
        return requestAdapter.toJson(this);
    }

    public static PartyRemoveMemberRequest fromJSON(String json) {
        PartyRemoveMemberRequest request = null;
        try {
            request = requestAdapter.fromJson(json);
        } catch (IOException e) {
            log.severe(String.format("Ошибка десериализации сообщения: %s", json));
            e.printStackTrace();
        }
        return request;
    }

    public PartyRemoveMemberRequest(int senderId, int sessionId) {
        this.senderId = senderId;
        this.sessionId = sessionId;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
