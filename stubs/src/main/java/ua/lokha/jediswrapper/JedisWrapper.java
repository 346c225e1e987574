// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// the members this plugin calls, each handed on to the real Jedis over a JedisPool.
// Pub/sub listeners are called on the executor given to the constructor.
package ua.lokha.jediswrapper;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisWrapper implements AutoCloseable {
    private final JedisPool pool;
    private final PubSubWrapper<JedisPubSubListener> pubSubWrapper;
    private final PubSubWrapper<BinaryJedisPubSubListener> binaryPubSubWrapper;

    public JedisWrapper(JedisPool pool, Executor executor) {
        this.pool = pool;
        this.pubSubWrapper = new PubSubWrapper<>(pool, executor, false,
                (listener, received) -> listener.onMessage((String) received[0], (String) received[1]));
        this.binaryPubSubWrapper = new PubSubWrapper<>(pool, executor, true,
                (listener, received) -> listener.onMessage((String) received[0], (byte[]) received[1]));
    }

    private <T> T with(Function<Jedis, T> action) {
        try (Jedis jedis = pool.getResource()) {
            return action.apply(jedis);
        }
    }

    public PubSubWrapper<JedisPubSubListener> getPubSubWrapper() {
        return pubSubWrapper;
    }

    public PubSubWrapper<BinaryJedisPubSubListener> getBinaryPubSubWrapper() {
        return binaryPubSubWrapper;
    }

    /** Returns the listener, to unsubscribe it later. */
    public JedisPubSubListener subscribe(JedisPubSubListener listener, String... channels) {
        pubSubWrapper.subscribe(listener, channels);
        return listener;
    }


    public void subscribe(BinaryJedisPubSubListener listener, byte[]... channels) {
        String[] names = new String[channels.length];
        for (int i = 0; i < channels.length; i++) {
            names[i] = new String(channels[i], StandardCharsets.UTF_8);
        }
        binaryPubSubWrapper.subscribe(listener, names);
    }

    public void unsubscribe(JedisPubSubListener listener) {
        pubSubWrapper.unsubscribe(listener);
    }

    public void unsubscribe(BinaryJedisPubSubListener listener) {
        binaryPubSubWrapper.unsubscribe(listener);
    }

    public Long publish(String channel, String message) {
        return with(jedis -> jedis.publish(channel, message));
    }


    public Long publish(byte[] channel, byte[] message) {
        return with(jedis -> jedis.publish(channel, message));
    }

    public String get(String key) {
        return with(jedis -> jedis.get(key));
    }

    public String set(String key, String value) {
        return with(jedis -> jedis.set(key, value));
    }

    /** expx: "EX" (seconds) or "PX" (milliseconds). */
    public String set(String key, String value, String expx, long time) {
        return with(jedis -> jedis.set(key, value, "PX".equalsIgnoreCase(expx)
                ? redis.clients.jedis.params.SetParams.setParams().px(time)
                : redis.clients.jedis.params.SetParams.setParams().ex(time)));
    }

    public String setex(String key, int seconds, String value) {
        return with(jedis -> jedis.setex(key, seconds, value));
    }

    public Long del(String... keys) {
        return with(jedis -> jedis.del(keys));
    }

    public Set<String> keys(String pattern) {
        return with(jedis -> jedis.keys(pattern));
    }

    public JedisPipeline pipelined() {
        return new JedisPipeline(pool.getResource());
    }

    public JedisTransaction multi() {
        return new JedisTransaction(pool.getResource());
    }

    @Override
    public void close() {
        pubSubWrapper.close();
        binaryPubSubWrapper.close();
    }
}
