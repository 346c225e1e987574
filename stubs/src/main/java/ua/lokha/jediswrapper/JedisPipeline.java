// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// a pipeline of the real Jedis on a connection borrowed from the pool; close() syncs it and hands the connection back.
package ua.lokha.jediswrapper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class JedisPipeline extends Pipeline implements AutoCloseable {
    private final Jedis jedis;

    JedisPipeline(Jedis jedis) {
        this.jedis = jedis;
        setClient(jedis.getClient());
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            jedis.close();
        }
    }
}
