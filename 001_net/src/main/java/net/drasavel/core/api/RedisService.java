/*
 * Supplies the JedisWrapper that Redis.getJedis returns to callers.
 */
package net.drasavel.core.api;

import ua.lokha.jediswrapper.JedisWrapper;

public interface RedisService {

    JedisWrapper getJedis();

}
