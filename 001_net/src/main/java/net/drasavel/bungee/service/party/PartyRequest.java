/*
 * Invitation message carried on the party.invite-request channel from the inviter's proxy to the
 * invited player's proxy, serialized with a shared Gson adapter. fromJSON logs the raw text and
 * returns null when the adapter throws IOException, and listeners drop the message in that case.
 * The inviter's account name becomes the key of the target's pending invite and the argument of
 * the accept and reject buttons. The invitation time is the base of the one-minute expiry check.
 */
package net.drasavel.bungee.service.party;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.logging.Logger;

final class PartyRequest {

    private static final Logger log = Logger.getLogger(PartyRequest.class.getName());
    private static final Gson gson = new Gson();
    private static final TypeAdapter<PartyRequest> requestAdapter = gson.getAdapter(PartyRequest.class);

    /**
     * Id of the invited player, used to find that player's session on the receiving proxy.
     */
    private int targetId;
    private int inviterId;
    private String inviterName;
    private String inviterDisplayName;
    /**
     * Epoch milliseconds taken by the inviter's proxy when it sent the invite.
     */
    private long invitationTime;

    public String asJSON() {
        return requestAdapter.toJson(this);
    }

    public static PartyRequest fromJSON(String json) {
        PartyRequest request = null;
        try {
            request = requestAdapter.fromJson(json);
        } catch (IOException e) {
            log.severe(String.format("Ошибка десериализации сообщения: %s", json));
            e.printStackTrace();
        }
        return request;
    }

    public PartyRequest(int targetId, int inviterId, String inviterName, String inviterDisplayName, long invitationTime) {
        this.targetId = targetId;
        this.inviterId = inviterId;
        this.inviterName = inviterName;
        this.inviterDisplayName = inviterDisplayName;
        this.invitationTime = invitationTime;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getInviterId() {
        return inviterId;
    }

    public String getInviterName() {
        return inviterName;
    }

    public String getInviterDisplayName() {
        return inviterDisplayName;
    }

    public long getInvitationTime() {
        return invitationTime;
    }
}
