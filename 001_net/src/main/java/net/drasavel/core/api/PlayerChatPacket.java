/*
 * Wraps a session id, a chat message and a direction tag into a Java-serialized byte array for the
 * "player_chat" channel, and restores it on the receiving side.
 */
package net.drasavel.core.api;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import net.drasavel.core.util.ClassLoaderUtils;

import org.apache.commons.lang3.SerializationUtils;

public class PlayerChatPacket implements Serializable {

    /**
     * Sender and receiver must share this value, or deserialization fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -655075521573156767L;

    public static final byte[] CHANNEL = "player_chat".getBytes(StandardCharsets.UTF_8);

    @Getter
    private int sessionId;

    @Getter
    private String message;

    @Getter
    private Direction messageDirection;

    public byte[] serialize() {
        return SerializationUtils.serialize(this);
    }

    /**
     * The cast throws ClassCastException if the bytes hold a different packet type.
     */
    public static PlayerChatPacket deserialize(byte[] packetData) {
        return (PlayerChatPacket) ClassLoaderUtils.deserialize(packetData);
    }

    public PlayerChatPacket(int sessionId, String message, Direction direction) {
        this.sessionId = sessionId;
        this.message = message;
        this.messageDirection = direction;
    }

    public enum Direction {
        BUKKIT, BUNGEE
    }
}
