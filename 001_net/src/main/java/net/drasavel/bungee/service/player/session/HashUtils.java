/*
 * Hashes and checks passwords on one single-thread executor named "PasswordHasher", so requests
 * run one at a time in submission order. Each call logs its queue wait and run time under a random
 * request id. Each result goes both to the caller's consumer, on the hasher thread, and to the
 * returned Future. New hashes use scrypt. The deprecated overload checks legacy salted SHA-512
 * strings. For a stored scrypt hash, that overload passes the legacy digest, rather than the raw
 * password, into the scrypt check.
 */
package net.drasavel.bungee.service.player.session;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lambdaworks.crypto.SCryptUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class HashUtils {
    private static final Logger log = Logger.getLogger(HashUtils.class.getName());
    /**
     * One worker limits scrypt work to one thread; waiting requests queue up, and the wait time is
     * logged.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("PasswordHasher").build());

    @Deprecated
    public static String hashGovnojon(char[] password, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = md.digest(new String(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(Integer.toString((b & 0xff) + 0x100, 32).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static Future<String> hashPassword(char[] password, Consumer<String> consumer) {
        // The random id only ties together the queued, started and finished log lines of one
        // request.
        UUID hashId = UUID.randomUUID();
        log.info("Ставим в очередь пароль на хеширование, id запроса " + hashId);
        long startQueueTime = System.currentTimeMillis();
        return executorService.submit(() -> {
            long startHashTime = System.currentTimeMillis();
            log.info("Начинаем процесс хеширования, время ожидания в очереди " + (startHashTime - startQueueTime) + "ms, id запроса " + hashId);

            // scrypt with N=16384, r=8, p=1. The output has the "$s0$" prefix that isSCryptHash
            // detects.
            String hash = SCryptUtil.scrypt(new String(password), 16384, 8, 1);

            log.info("Процесс хеширования завершен, время хеширования " + (System.currentTimeMillis() - startHashTime) + "ms, id запроса " + hashId);

            // The consumer runs on the hasher thread before the Future completes. A slow consumer
            // delays every queued request, and an exception it throws fails this Future.
            consumer.accept(hash);
            return hash;
        });
    }

    public static Future<Boolean> checkPassword(char[] password, String hash, Consumer<Boolean> consumer) {
        UUID hashId = UUID.randomUUID();
        log.info("Ставим в очередь пароль на проверку соответствия с хешем scrypt, id запроса " + hashId);
        long startQueueTime = System.currentTimeMillis();
        return executorService.submit(() -> {
            long startHashTime = System.currentTimeMillis();
            log.info("Начинаем процесс проверки, время ожидания в очереди " + (startHashTime - startQueueTime) + "ms, id запроса " + hashId);

            boolean check = SCryptUtil.check(new String(password), hash);

            log.info("Процесс проверки завершен, результат - " + check + ", время проверки " + (System.currentTimeMillis() - startHashTime) + "ms, id запроса " + hashId);

            consumer.accept(check);
            return check;
        });
    }

    @Deprecated
    public static Future<Boolean> checkPassword(char[] password, String hash, @NotNull String salt, Consumer<Boolean> result) {
        if (isSCryptHash(hash)) {
            // A scrypt-format hash stored with a salt is checked against the legacy digest of the
            // password, through the scrypt path.
            return checkPassword(hashGovnojon(password, salt).toCharArray(), hash, result);
        }

        UUID hashId = UUID.randomUUID();
        log.info("Ставим в очередь пароль на проверку соответствия с хешем старого формата, id запроса " + hashId);
        long startQueueTime = System.currentTimeMillis();
        return executorService.submit(() -> {
            long startHashTime = System.currentTimeMillis();
            log.info("Начинаем процесс хеширования, время ожидания в очереди " + (startHashTime - startQueueTime) + "ms, id запроса " + hashId);

            // MessageDigest.isEqual compares the encoded strings without stopping at the first
            // differing byte.
            boolean equals = MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                    hashGovnojon(password, salt).getBytes(StandardCharsets.UTF_8));

            log.info("Процесс проверки завершен, результат - " + equals + ", время проверки " + (System.currentTimeMillis() - startHashTime) + "ms, id запроса " + hashId);

            result.accept(equals);
            return equals;
        });
    }

    public static boolean isSCryptHash(String hash) {
        return hash.startsWith("$s0$");
    }
}
