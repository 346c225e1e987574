// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// one subscriber connection of the real Jedis, shared by all listeners of one kind (text or binary).
// Messages that arrive while paused are kept and handed on when the pause ends.
package ua.lokha.jediswrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import java.nio.charset.StandardCharsets;

public class PubSubWrapper<L> implements AutoCloseable {
    private static final Logger log = Logger.getLogger(PubSubWrapper.class.getName());

    private final JedisPool pool;
    private final Executor executor;
    private final Caller<L> caller;
    private final boolean binary;
    private final Map<String, Collection<L>> subscribes = new ConcurrentHashMap<>();
    private final List<Object[]> paused = new ArrayList<>();
    private volatile boolean pause;
    private volatile boolean closed;
    private BinaryJedisPubSub pubSub;
    private Thread thread;

    PubSubWrapper(JedisPool pool, Executor executor, boolean binary, Caller<L> caller) {
        this.pool = pool;
        this.executor = executor;
        this.binary = binary;
        this.caller = caller;
    }

    public Map<String, Collection<L>> getSubscribes() {
        return subscribes;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        List<Object[]> missed;
        synchronized (paused) {
            this.pause = pause;
            if (pause) {
                return;
            }
            missed = new ArrayList<>(paused);
            paused.clear();
        }
        missed.forEach(this::dispatch);
    }

    public synchronized void subscribe(L listener, String... channels) {
        List<String> fresh = new ArrayList<>();
        for (String channel : channels) {
            subscribes.computeIfAbsent(channel, c -> {
                fresh.add(c);
                return new CopyOnWriteArrayList<>();
            }).add(listener);
        }
        if (fresh.isEmpty()) {
            return;
        }
        if (pubSub == null) {
            start(fresh);
        } else {
            pubSub.subscribe(bytes(fresh));
        }
    }

    public synchronized void unsubscribe(L listener) {
        List<String> empty = new ArrayList<>();
        subscribes.forEach((channel, listeners) -> {
            if (listeners.remove(listener) && listeners.isEmpty()) {
                empty.add(channel);
            }
        });
        empty.forEach(subscribes::remove);
        if (pubSub != null && !empty.isEmpty()) {
            pubSub.unsubscribe(bytes(empty));
        }
    }

    private void start(List<String> channels) {
        CountDownLatch subscribed = new CountDownLatch(1);
        pubSub = new BinaryJedisPubSub() {
            @Override
            public void onMessage(byte[] channel, byte[] message) {
                Object[] received = {new String(channel, StandardCharsets.UTF_8),
                        binary ? message : new String(message, StandardCharsets.UTF_8)};
                synchronized (paused) {
                    if (pause) {
                        paused.add(received);
                        return;
                    }
                }
                dispatch(received);
            }

            @Override
            public void onSubscribe(byte[] channel, int subscribedChannels) {
                subscribed.countDown();
            }
        };
        BinaryJedisPubSub listening = pubSub;
        byte[][] first = bytes(channels);
        thread = new Thread(() -> {
            while (!closed) {
                try (Jedis jedis = pool.getResource()) {
                    jedis.subscribe(listening, first);
                    return;
                } catch (Exception e) {
                    if (closed) {
                        return;
                    }
                    log.log(Level.SEVERE, "Redis pub/sub connection lost, reconnecting", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }, "JedisWrapper " + (binary ? "binary " : "") + "pub/sub");
        thread.setDaemon(true);
        thread.start();
        try {
            subscribed.await(); // commands on pubSub need the subscription to be open
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void dispatch(Object[] received) {
        Collection<L> listeners = subscribes.get((String) received[0]);
        if (listeners == null) {
            return;
        }
        for (L listener : listeners) {
            executor.execute(() -> {
                try {
                    caller.call(listener, received);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error in a listener of channel " + received[0], e);
                }
            });
        }
    }

    /** Hands a received message (channel, text or bytes) to one listener. */
    interface Caller<L> {
        void call(L listener, Object[] received) throws Exception;
    }

    private static byte[][] bytes(List<String> channels) {
        return channels.stream().map(c -> c.getBytes(StandardCharsets.UTF_8)).toArray(byte[][]::new);
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (pubSub != null && pubSub.isSubscribed()) {
            pubSub.unsubscribe();
        }
    }
}
