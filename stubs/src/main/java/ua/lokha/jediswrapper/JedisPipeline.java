// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// a pipeline of the real Jedis on a connection borrowed from the pool, handed back on close.
package ua.lokha.jediswrapper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class JedisPipeline implements AutoCloseable {
    private final Jedis jedis;
    private final Pipeline pipeline;

    JedisPipeline(Jedis jedis) {
        this.jedis = jedis;
        this.pipeline = jedis.pipelined();
    }

    public Response<String> get(String key) {
        return pipeline.get(key);
    }

    public Response<String> set(String key, String value) {
        return pipeline.set(key, value);
    }

    public Response<Long> del(String... keys) {
        return pipeline.del(keys);
    }

    public Response<Long> publish(String channel, String message) {
        return pipeline.publish(channel, message);
    }

    public Response<Long> publish(String channel, byte[] message) {
        return pipeline.publish(channel.getBytes(java.nio.charset.StandardCharsets.UTF_8), message);
    }

    public void sync() {
        pipeline.sync();
    }

    @Override
    public void close() {
        try {
            pipeline.sync();
        } finally {
            jedis.close();
        }
    }
}
