/*
 * Carries an anticheat report, a user id and message text, as Java-serialized bytes. serialize
 * writes the whole object with SerializationUtils. deserialize reads it back through a stream
 * whose class resolution accepts only this class's name and refuses proxy classes. Any IO or class
 * failure, including a rejected class, reaches the caller as an unchecked SerializationException.
 */
package net.drasavel.core.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

@Data
@AllArgsConstructor
public class AnticheatNotificationPacket implements Serializable {
    public static final byte[] CHANNEL = "acnotify".getBytes(StandardCharsets.UTF_8);
    /**
     * Kept fixed so bytes written by serialize remain readable by deserialize; changing it makes
     * bytes written under the old value fail to decode.
     */
    private static final long serialVersionUID = -8213328735038079200L;

    public byte[] serialize() {
        return SerializationUtils.serialize(this);
    }

    public static AnticheatNotificationPacket deserialize(byte[] data) {
        try {
            return (AnticheatNotificationPacket) readPacket(data);
        } catch (IOException | ClassNotFoundException e) {
            throw new SerializationException(e);
        }
    }

    private static Object readPacket(byte[] data) throws IOException, ClassNotFoundException {
        // Every class descriptor in the stream passes through resolveClass, so any name other than
        // this class's aborts the read with InvalidClassException, which deserialize wraps.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!AnticheatNotificationPacket.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in packet");
                }
                return AnticheatNotificationPacket.class;
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in packet");
            }
        }) {
            return in.readObject();
        }
    }

    private int userId;
    private String reportMessage;
}
