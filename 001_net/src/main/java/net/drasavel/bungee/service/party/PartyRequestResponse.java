/*
 * Carries an accept or reject answer that names the inviter, a session ID and a session display
 * name, and converts it to and from JSON through one shared Gson adapter.
 */
package net.drasavel.bungee.service.party;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.logging.Logger;

final class PartyRequestResponse {

    private static final Logger log = Logger.getLogger(PartyRequestResponse.class.getName());
    private static final Gson gson = new Gson();
    /**
     * The adapter is built once from the static Gson and reused by asJSON and fromJSON, so each
     * call skips adapter lookup.
     */
    private static final TypeAdapter<PartyRequestResponse> responseAdapter = gson.getAdapter(PartyRequestResponse.class);

    private ResponceAction action;
    private int inviterId;
    private int sessionId;
    private String sessionDisplayName;

    public String asJSON() {
        return responseAdapter.toJson(this);
    }

    public static PartyRequestResponse fromJSON(String json) {
        PartyRequestResponse response = null;
        // If reading throws IOException, the raw JSON is logged and null is returned, so callers
        // must check for null.
        try {
            response = responseAdapter.fromJson(json);
        } catch (IOException e) {
            log.severe(String.format("Ошибка десериализации сообщения: %s", json));
            e.printStackTrace();
        }
        return response;
    }

    public PartyRequestResponse(ResponceAction action, int inviterId, int sessionId, String sessionDisplayName) {
        this.action = action;
        this.inviterId = inviterId;
        this.sessionId = sessionId;
        this.sessionDisplayName = sessionDisplayName;
    }

    public ResponceAction getAction() {
        return action;
    }

    public int getInviterId() {
        return inviterId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getSessionDisplayName() {
        return sessionDisplayName;
    }

    /**
     * Gson writes the constant name, for example "ACCEPT", as the action value.
     */
    enum ResponceAction {
        ACCEPT,
        REJECT
    }
}
