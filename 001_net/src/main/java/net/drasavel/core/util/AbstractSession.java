package net.drasavel.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Сессия игрока на сервере: метаданные, которые живут пока игрок в игре
 */
public abstract class AbstractSession {
    private final Map<String, Object> metadata = new ConcurrentHashMap<>();

    /**
     * The cast is unchecked: a wrong T fails with ClassCastException at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getMetadata(String key) {
        return (T) metadata.get(key);
    }

    /**
     * type only fixes T; the value is not checked against it.
     */
    public <T> T getMetadata(String key, Class<T> type) {
        return getMetadata(key);
    }

    /**
     * Значение метаданных, если его нет - создается и сохраняется
     */
    @SuppressWarnings("unchecked")
    public <T> T getMetadata(String key, Supplier<T> creator) {
        // Atomic per key: creator runs at most once while the key is absent. A null result stores
        // nothing.
        return (T) metadata.computeIfAbsent(key, k -> creator.get());
    }

    /**
     * Передает значение метаданных, если его нет - оно загружается, сохраняется и передается
     *
     * @param loader загружает значение и передает его дальше
     */
    public <T> void getMetadata(String key, Consumer<T> consumer, Consumer<Consumer<T>> loader) {
        // If loader never calls its callback, nothing is stored and consumer is not called.
        if (hasMetadata(key)) {
            consumer.accept(getMetadata(key));
            return;
        }
        loader.accept(value -> {
            setMetadata(key, value);
            consumer.accept(value);
        });
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /**
     * Устанавливает значение, null удаляет его
     */
    public void setMetadata(String key, Object value) {
        // ConcurrentHashMap takes no null values, so null is kept as an absent key.
        if (value == null) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T removeMetadata(String key) {
        return (T) metadata.remove(key);
    }

    public <T> T removeMetadata(String key, Class<T> type) {
        return removeMetadata(key);
    }
}
