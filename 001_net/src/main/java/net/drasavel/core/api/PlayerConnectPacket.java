/*
 * Carries a collection of session ids and a collection of server names as one Java-serialized
 * message on the "connect_servers" channel. Four constructors accept either a single value or a
 * collection for each side and wrap single values in singleton lists, so readers always get
 * collections.
 */
package net.drasavel.core.api;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import lombok.Getter;
import net.drasavel.core.util.ClassLoaderUtils;

import org.apache.commons.lang3.SerializationUtils;

public class PlayerConnectPacket implements Serializable {

    private static final long serialVersionUID = 4728658734471365189L;

    public static final byte[] CHANNEL = "connect_servers".getBytes(StandardCharsets.UTF_8);

    @Getter
    private final Collection<Integer> sessionIds;

    @Getter
    private final Collection<String> servers;

    public PlayerConnectPacket(Collection<Integer> sessionIds, Collection<String> servers) {
        this.sessionIds = sessionIds;
        this.servers = servers;
    }

    /**
     * Singleton lists are immutable, so collections from single-value constructors reject add or
     * remove.
     */
    public PlayerConnectPacket(Integer sessionId, Collection<String> servers) {
        this.sessionIds = Collections.singletonList(sessionId);
        this.servers = servers;
    }

    public PlayerConnectPacket(Collection<Integer> sessionIds, String server) {
        this.sessionIds = sessionIds;
        this.servers = Collections.singletonList(server);
    }

    public PlayerConnectPacket(Integer sessionId, String server) {
        this.sessionIds = Collections.singletonList(sessionId);
        this.servers = Collections.singletonList(server);
    }

    /**
     * Collections passed in are kept as given and must be Serializable, or SerializationUtils
     * throws a SerializationException.
     */
    public byte[] serialize() {
        return SerializationUtils.serialize(this);
    }

    public static PlayerConnectPacket deserialize(byte[] packetData) {
        return (PlayerConnectPacket) ClassLoaderUtils.deserialize(packetData);
    }
}
