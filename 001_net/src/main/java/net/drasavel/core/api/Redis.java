/*
 * Holds one process-wide RedisService that setRedisService installs and hands out its JedisWrapper
 * through static calls. getJedis throws IllegalStateException until a non-null service has been
 * set.
 */
package net.drasavel.core.api;

import ua.lokha.jediswrapper.JedisWrapper;

public class Redis {

    private static RedisService redisService;

    /**
     * All static accessors pass through this check, so each one reports the same
     * initialization-order error.
     */
    private static RedisService redisService() {
        if (redisService == null) {
            throw new IllegalStateException("Сервис redis еще не инициализирован. Вы используете аннотацию InitBeforeAll? Тогда сделайте свой сервис зависимым от RedisService через @DependOn, чтобы он загрузился после RedisService.");
        }

        return redisService;
    }

    public static JedisWrapper getJedis() {
        return redisService().getJedis();
    }

    public static void setRedisService(RedisService redisService) {
        Redis.redisService = redisService;
    }
}
