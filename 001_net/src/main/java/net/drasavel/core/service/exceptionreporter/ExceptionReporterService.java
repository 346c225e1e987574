/*
 * Spring service that gathers exceptions reported by the appender in memory and writes them to the
 * database in batches. init publishes the static instance and registers the appender.
 * commitException counts occurrences per distinct stack trace. After server startup, a timer calls
 * pushExceptions every minute, and destroy calls it once more. Each push takes the current map,
 * finds or creates one exceptions row per trace hash, then inserts a server_exceptions row with
 * this server's name, first-seen time and count.
 */
package net.drasavel.core.service.exceptionreporter;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.NonNull;

import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.maxim724.event.api.method.Subscribe;

import org.apache.commons.codec.digest.DigestUtils;
import org.jooq.InsertValuesStep4;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
@InitBeforeAll
public final class ExceptionReporterService {
    private static final Logger log = Logger.getLogger(ExceptionReporterService.class.getName());
    /**
     * Set in init. getInstance returns null before that, and the appender calls it directly.
     */
    private static ExceptionReporterService instance;
    private final Object exceptionsLock = new Object();
    /**
     * Replaced by a new map on every push; reads and writes go through exceptionsLock.
     */
    private Map<String, ExceptionInfo> exceptions = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        instance = this;
        try {
            ExceptionReporterAppender.registerLoggerAppender();
            log.info("ExceptionReporter активирован.");
        } catch (Throwable e) {
            log.severe("Не удалось добавить Appender в Logger от SpigotLoggerForBungee.");
            e.printStackTrace();
        }
    }

    @Subscribe
    public void on(AfterServerStartupEvent event) {
        // The first push runs one minute after startup, and later pushes run every minute.
        AsyncScheduler.timer(this::pushExceptions, 1, 1, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void destroy() {
        // Writes out anything counted since the last timer run.
        pushExceptions();
    }

    public void commitException(@NonNull String className, String message, @NonNull String stackTrace) {
        if (message == null) {
            message = "";
        }
        synchronized (exceptionsLock) {
            // Keyed by the full trace text, so the same trace with different messages merges into
            // one entry that keeps the first class, message and time.
            ExceptionInfo exceptionInfo = exceptions.get(stackTrace);
            if (exceptionInfo == null) {
                exceptionInfo = new ExceptionInfo();
                exceptionInfo.setClassName(className);
                exceptionInfo.setMessage(message);
                exceptionInfo.setStackTrace(stackTrace);
                // The MD5 hex of the trace is the lookup key in the exceptions table.
                exceptionInfo.setStackTraceHash(DigestUtils.md5Hex(stackTrace));
                exceptionInfo.setTime(LocalDateTime.now());
                exceptions.put(stackTrace, exceptionInfo);
            }
            // Runs for both new and existing entries, so a new entry starts at 1 and each repeat
            // adds one.
            exceptionInfo.setCount(exceptionInfo.getCount() + 1);
        }
    }

    public void pushExceptions() {
        Map<String, ExceptionInfo> toPush;
        synchronized (exceptionsLock) {
            if (exceptions.isEmpty()) {
                return;
            }
            // After the swap, commits made during the database work go into the fresh map and are
            // sent on the next push.
            toPush = exceptions;
            exceptions = new HashMap<>();
        }
        long time = System.currentTimeMillis();
        log.info("Отправляем в базу " + toPush.size() + " исключений.");
        // Guava's transform gives a view over the values; the same hashes serve both id lookups.
        Collection<String> hashes = Collections2.transform(toPush.values(), ExceptionInfo::getStackTraceHash);
        // загружаем существующие исключения
        Map<String, Integer> exceptionsIds = loadExceptionsIds(hashes);
        // создаем не существующие исключения
        Collection<ExceptionInfo> toCreate = null;
        // Entries whose hash has no exceptions row yet are collected for one batch insert.
        for (ExceptionInfo exceptionInfo : toPush.values()) {
            if (!exceptionsIds.containsKey(exceptionInfo.getStackTraceHash())) {
                if (toCreate == null) {
                    toCreate = new ArrayList<>();
                }
                toCreate.add(exceptionInfo);
            }
        }
        if (toCreate != null) {
            createExceptionRecords(toCreate);
            // загружаем исключения еще раз, чтобы получить айди вновь созданных
            exceptionsIds = loadExceptionsIds(hashes);
        }
        // Добавляем записи об исключениях в таблицу server_exceptions
        createServerExceptions(toPush.values(), exceptionsIds);
        log.info("Исключения были отправлены в базу за " + (System.currentTimeMillis() - time) + "ms.");
    }

    public Map<String, Integer> loadExceptionsIds(Collection<String> exceptionStackTraceHashes) {
        // Builds a list of quoted hashes, such as 'a1', 'b2', for the IN clause.
        StringBuilder hashes = new StringBuilder();
        for (String exceptionStackTraceHash : exceptionStackTraceHashes) {
            if (hashes.length() != 0) {
                hashes.append(", ");
            }
            hashes.append("'").append(exceptionStackTraceHash).append("'");
        }
        Result<Record> records = SQL.getSlaveJooq().fetch("select id, stack_trace_hash from exceptions where stack_trace_hash in (" + hashes + ")");
        Map<String, Integer> result = Maps.newHashMapWithExpectedSize(records.size());
        for (Record record : records) {
            // Maps each stack_trace_hash to its id; hashes with no row are absent from the result.
            result.put(record.get("stack_trace_hash", String.class), record.get("id", int.class));
        }
        return result;
    }

    public void createExceptionRecords(Collection<ExceptionInfo> toCreate) {
        // One multi-row insert; each values call adds a row.
        InsertValuesStep4<Record, Object, Object, Object, Object> insert = SQL.getSlaveJooq().insertInto(DSL.table("exceptions"), DSL.field("stack_trace_hash"), DSL.field("class_name"), DSL.field("message"), DSL.field("stack_trace"));
        for (ExceptionInfo exceptionInfo : toCreate) {
            insert = insert.values(exceptionInfo.getStackTraceHash(), exceptionInfo.getClassName(), exceptionInfo.getMessage(), exceptionInfo.getStackTrace());
        }
        insert.execute();
    }

    public void createServerExceptions(Collection<ExceptionInfo> exceptionInfoList, Map<String, Integer> exceptionsIds) {
        InsertValuesStep4<Record, Object, Object, Object, Object> insert = SQL.getSlaveJooq().insertInto(DSL.table("server_exceptions"), DSL.field("exception_id"), DSL.field("server_name"), DSL.field("time"), DSL.field("count"));
        for (ExceptionInfo exceptionInfo : exceptionInfoList) {
            Integer exceptionId = exceptionsIds.get(exceptionInfo.getStackTraceHash());
            // An entry with no id is logged and skipped, and the other entries are still inserted.
            if (exceptionId == null) {
                log.severe("Для исключения " + exceptionInfo + " не был найден id.");
                continue;
            }
            // The count is stored as at least 1.
            insert = insert.values(exceptionId, ServerUtils.CURRENT_SERVER_NAME, exceptionInfo.getTime(), Math.max(1, exceptionInfo.getCount()));
        }
        insert.execute();
    }

    public static ExceptionReporterService getInstance() {
        return instance;
    }
}
