/*
 * Buffers per-player log lines in memory and writes them in batches to the `player_logs` table
 * through the slave jOOQ context. `log` appends entries to a synchronized list. Once the list
 * holds 50 or more, `pushLogs` copies and clears it under the list's lock, then builds one
 * multi-row insert on an async task, stamping every row with the current server's id. At startup
 * the service registers a cleanup query that deletes rows older than 14 days, and at shutdown it
 * flushes whatever is still buffered. `logMapper` turns fetched rows back into coloured chat
 * lines.
 */
package net.drasavel.core.service.playerlogger;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.DatabaseCleanupService;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.service.bukkitserver.DefaultBukkitServerService;

import org.jooq.InsertValuesStep4;
import org.jooq.Record;
import org.jooq.RecordMapper;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultPlayerLoggerService implements PlayerLoggerService, InitializingBean, DisposableBean {

    private static final Logger log = Logger.getLogger(DefaultPlayerLoggerService.class.getName());

    @Autowired
    private DatabaseCleanupService databaseCleanupService;

    /**
     * The pattern yields a prefix such as "[05.03 14:07:09] ", with a trailing space, so the log
     * text follows directly after it.
     */
    private static final SimpleDateFormat formattedDate = new SimpleDateFormat("[dd.MM HH:mm:ss] ");

    /**
     * Produces one line per row: grey "[server]" plus the timestamp, then the info in yellow (§7
     * and §e are Minecraft colour codes), ending in a newline. The server name is "NONE" when
     * server_id is null or no server with that id is known.
     */
    public static final RecordMapper<Record, String> logMapper = record -> {
        Integer serverId = record.get("server_id", int.class);
        BukkitServer server = serverId == null ? null : DefaultBukkitServerService.getInstance().getServer(serverId);
        String info = record.get("info", String.class);
        Timestamp time = record.get("time", Timestamp.class);

        return String.format("§7[%s]%s§e%s\n", server == null ? "NONE" : server.getName(), formattedDate.format(new Date(time.getTime())), info);
    };

    /**
     * Flush threshold: the entry that brings the buffer to 50 triggers a batch write.
     */
    private static final int bufferSize = 50;
    /**
     * A LinkedList keeps appends cheap. Its wrapper's own monitor is also the lock `pushLogs`
     * takes to copy and clear it in one step.
     */
    private final List<LogData> logs = Collections.synchronizedList(new LinkedList<>());

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registered once, when the bean has been initialised; the cleanup service runs the query
        // on the slave database.
        databaseCleanupService.addSlaveCleanupQuery("DELETE FROM `player_logs` WHERE (`time` < NOW() - INTERVAL 14 DAY)");
    }

    @Override
    public void destroy() throws Exception {
        // Hands the remaining buffer to an async insert, so entries logged since the last batch
        // are not dropped on shutdown.
        pushLogs();
    }

    @Override
    public void log(int playerId, String text) {
        // -1 marks "no player", and such entries are dropped without being buffered.
        if (playerId == -1) return;

        logs.add(new LogData(playerId, text));

        // The size check is separate from the add, so concurrent callers may each start a push. A
        // later one finds the list already drained and returns early.
        if (logs.size() >= bufferSize) {
            pushLogs();
        }
    }

    private void pushLogs() {
        try {
            if (logs.isEmpty()) {
                return;
            }

            List<LogData> list;
            // Copying and clearing under the same monitor means an entry added concurrently ends
            // up either in this batch or in the next one, never lost between the two calls.
            synchronized (logs) {
                list = new ArrayList<>(logs);
                logs.clear();
            }

            list.removeIf(Objects::isNull);

            // The database write runs off the caller's thread. The caller only pays for the copy.
            AsyncScheduler.run(() -> {
                InsertValuesStep4<Record, Object, Object, Object, Object> insertData = SQL.getSlaveJooq().insertInto(DSL.table("player_logs"), DSL.field("server_id"), DSL.field("player_id"), DSL.field("time"), DSL.field("info"));
                // Looked up once per batch, so all rows in one insert share a server id, or null
                // when the current server name is not registered.
                BukkitServer server = DefaultBukkitServerService.getInstance().getServer(ServerUtils.CURRENT_SERVER_NAME);
                Integer serverId = server == null ? null : server.getId();

                try {
                    for (LogData log : list) {
                        try {
                            // Each `values` call appends one more row to the same statement, so a
                            // 50-entry batch becomes a single INSERT with 50 value tuples.
                            insertData = insertData.values(serverId, log.getPlayerId(), new Timestamp(log.getTime()), log.getText());
                        } catch (Exception e) {
                            DefaultPlayerLoggerService.log.severe("pushLogs: insertData=" + insertData + " log=" + log);
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    DefaultPlayerLoggerService.log.severe("pushLogs: insertData=" + insertData + " list=" + list);
                    e.printStackTrace();
                }

                // Executed once for the whole batch.
                insertData.execute();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One buffered entry. Its time is captured when `log` is called, not when the row is inserted.
     */
    private static class LogData {
        private final int playerId;
        private final long time;
        private final String text;

        private LogData(int playerId, String text) {
            this.playerId = playerId;
            this.text = text;
            this.time = System.currentTimeMillis();
        }

        public long getTime() {
            return time;
        }

        public String getText() {
            return text;
        }

        public int getPlayerId() {
            return playerId;
        }

        @Override
        public String toString() {
            return "Log{" +
                    "user=" + playerId +
                    ", time=" + time +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
