/*
 * Owns the Jedis connection pool and the `JedisWrapper` used for Redis commands and pub/sub,
 * configured from the "host", "port" and "password" keys. `init` publishes the service through
 * `Redis`, opens the pool and wraps it. On first start it pauses both the string and binary
 * pub/sub wrappers until `AfterServerStartupEvent` unpauses them. On config reload, `destroy`
 * closes the old wrapper and pool, then `init` builds new ones and re-subscribes every listener
 * the previous wrapper held.
 */
package net.drasavel.core.service.redis;

import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.RedisService;
import net.drasavel.core.util.Try;
import net.maxim724.event.api.method.Subscribe;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ua.lokha.jediswrapper.BinaryJedisPubSubListener;
import ua.lokha.jediswrapper.JedisPubSubListener;
import ua.lokha.jediswrapper.JedisWrapper;

@InitBeforeAll
@Service
public class DefaultRedisService extends ConfigurableService implements RedisService {

    private static final Logger log = Logger.getLogger(DefaultRedisService.class.getName());

    private JedisPool jedisPool;
    private JedisWrapper jedisWrapper;

    @PostConstruct
    public void init() {
        Redis.setRedisService(this);

        String host = getConfig().getOrSet("host", "localhost");
        int port = getConfig().getOrSet("port", 6379);
        String password = getConfig().getOrSet("password", "");

        // Connection timeout is 30 000 ms and the Redis database index is 0.
        jedisPool = new JedisPool(new GenericObjectPoolConfig(), host, port, 30_000, password, 0);
        // Borrowing and returning a connection right away makes wrong connection settings fail
        // here, during startup, rather than on first use.
        Jedis resource = jedisPool.getResource();
        if (resource != null) {
            resource.close();
        }
        // `destroy` never clears this field, so it is non-null only when `init` runs again during
        // a config reload.
        JedisWrapper previously = this.jedisWrapper;
        // `AsyncScheduler::run` is passed in as the executor the wrapper uses, keeping its work
        // off the calling thread.
        jedisWrapper = new JedisWrapper(jedisPool, AsyncScheduler::run);

        if (previously == null) {
            // pause listening until the server has started
            jedisWrapper.getPubSubWrapper().setPause(true);
            jedisWrapper.getBinaryPubSubWrapper().setPause(true);

        } else {
            // copy old listeners
            previously.getPubSubWrapper().getSubscribes().forEach((channel, listeners) -> {
                for (JedisPubSubListener listener : listeners) {
                    try {
                        jedisWrapper.subscribe(listener, channel);
                    } catch (Exception e) {
                        log.severe("Ошибка подписки на канал " + channel + ", подписка " + listener);
                        e.printStackTrace();
                    }
                }
            });

            previously.getBinaryPubSubWrapper().getSubscribes().forEach((channel, listeners) -> {
                for (BinaryJedisPubSubListener listener : listeners) {
                    try {
                        // Binary subscriptions are keyed by a String channel name, turned back
                        // into bytes with the platform default charset.
                        jedisWrapper.subscribe(listener, channel.getBytes());
                    } catch (Exception e) {
                        log.severe("Ошибка подписки на binary канал " + channel + ", подписка " + listener);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void afterConfigReload() {
        // The old pool is closed before a new one is opened with the reloaded settings.
        destroy();
        init();
    }

    @PreDestroy
    public void destroy() {
        if (jedisWrapper != null) {
            // The wrapper is closed before the pool it takes connections from.
            Try.ignore(jedisWrapper::close);
        }
        if (jedisPool != null) {
            Try.ignore(jedisPool::close);
        }
    }

    @Subscribe
    public void on(AfterServerStartupEvent e){
        // Only the wrapper from the first start is ever paused, because a wrapper rebuilt on
        // reload starts listening at once.
        jedisWrapper.getPubSubWrapper().setPause(false);
        jedisWrapper.getBinaryPubSubWrapper().setPause(false);

        log.info("Запустили прослушивание каналов Redis.");
    }

    @Override
    public JedisWrapper getJedis() {
        // The wrapper is replaced on every config reload, so a reference fetched earlier points to
        // a closed instance.
        return jedisWrapper;
    }

}
