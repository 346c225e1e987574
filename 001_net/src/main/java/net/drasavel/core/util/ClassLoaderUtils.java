/*
 * Deserializes Java-serialized bytes, looking each class up first through the loader of this
 * utility and, when that fails, through the stream's default resolution.
 */
package net.drasavel.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.lang3.SerializationException;

public final class ClassLoaderUtils {

    /**
     * Десериализует объект, классы ищутся загрузчиком этого плагина
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] data) {
        ClassLoader classLoader = ClassLoaderUtils.class.getClassLoader();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    // False means classes are loaded but not initialized during lookup.
                    return Class.forName(desc.getName(), false, classLoader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Read and missing-class failures become the unchecked commons-lang
            // SerializationException; the cast to T is unchecked, so a wrong type fails at the
            // caller.
            throw new SerializationException(e);
        }
    }

    private ClassLoaderUtils() {
        throw new UnsupportedOperationException();
    }
}
