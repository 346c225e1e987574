// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// a MULTI/EXEC transaction of the real Jedis on a connection borrowed from the pool, handed back on close.
package ua.lokha.jediswrapper;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

public class JedisTransaction implements AutoCloseable {
    private final Jedis jedis;
    private final Transaction transaction;
    private boolean done;

    JedisTransaction(Jedis jedis) {
        this.jedis = jedis;
        this.transaction = jedis.multi();
    }

    public Response<String> set(String key, String value) {
        return transaction.set(key, value);
    }

    public Response<Long> publish(String channel, String message) {
        return transaction.publish(channel, message);
    }

    public List<Object> exec() {
        done = true;
        return transaction.exec();
    }

    @Override
    public void close() {
        try {
            if (!done) {
                transaction.discard();
            }
        } finally {
            jedis.close();
        }
    }
}
