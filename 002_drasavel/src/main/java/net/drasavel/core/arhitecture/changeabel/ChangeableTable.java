/*
 * Buffers change records for one entity class and writes them in batches to that class's
 * change-history table. The constructor picks the table name and creates the table if it is
 * missing. saveChange fills a shared synchronized buffer and flushes it through pushChanges once
 * it holds 250 entries. pushChanges moves the buffer into a batch and inserts it off-thread,
 * putting the batch back at the front of the buffer if the insert fails.
 */
package net.drasavel.core.arhitecture.changeabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;

import org.jooq.DSLContext;
import org.jooq.InsertValuesStep5;
import org.jooq.Record;
import org.jooq.impl.DSL;

public class ChangeableTable {
    private static final Logger log = Logger.getLogger(ChangeableTable.class.getName());

    /**
     * With common false, a class named Player on a server named lobby gives
     * lobby_Player_change_history; with common true, it gives Player_change_history.
     */
    private final String CHANGEABLE_TABLE_NAME;
    private static final int BUFFER_SIZE = 250;

    /**
     * Shared by callers of saveChange and by the async insert task, which puts failed batches back
     * here.
     */
    private final List<Change> changes = Collections.synchronizedList(new ArrayList<>());

    public ChangeableTable(Class<? extends Changeable> clazz, boolean common) {
        if (common) {
            this.CHANGEABLE_TABLE_NAME = clazz.getSimpleName() + "_change_history";
        } else {
            this.CHANGEABLE_TABLE_NAME = ServerUtils.CURRENT_SERVER_NAME + "_" + clazz.getSimpleName() + "_change_history";
        }
        initTable();
    }

    private void initTable() {
        SQL.getSlaveJooq().execute("CREATE TABLE IF NOT EXISTS `" + CHANGEABLE_TABLE_NAME + "` (" +
                "  `id_change` int(16) NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                "  `id_base` int(16) NOT NULL," +
                "  `id_changer` int(16) NOT NULL," +
                "  `change_type` int(3) NOT NULL," +
                "  `old_value` varchar(150) NOT NULL," +
                "  `new_value` varchar(150) NOT NULL," +
                "  `date` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
    }

    /**
     * The size check runs outside the list's lock, so two threads can both start a flush; the
     * later one then sends a smaller or empty batch.
     */
    public void saveChange(Change change) {
        changes.add(change);
        if (changes.size() >= BUFFER_SIZE) {
            pushChanges();
        }
    }

    public void pushChanges() {
        final List<Change> batch;
        synchronized (changes) {
            // Copying and clearing under the list's own lock means a change added meanwhile lands
            // either in this batch or the next, never neither.
            batch = new ArrayList<>(changes);
            changes.clear();
        }

        log.info("Сохраняем историю изменений `" + CHANGEABLE_TABLE_NAME + "`, количество: " + batch.size());
        if (batch.isEmpty()) {
            return;
        }
        try {
            AsyncScheduler.run(() -> {

                DSLContext create = SQL.getSlaveJooq();
                // The date column is not inserted, so it takes CURRENT_TIMESTAMP at flush time
                // rather than when the change was saved.
                InsertValuesStep5<Record, Object, Object, Object, Object, Object> insert =
                        create.insertInto(DSL.table(CHANGEABLE_TABLE_NAME), DSL.field("id_base"), DSL.field("id_changer"), DSL.field("change_type"), DSL.field("old_value"), DSL.field("new_value"));

                for (Change change : batch) {
                    try {
                        insert.values(change.getIdBase(), change.getIdChanger(), change.getChangeType(), change.getOldValue(), change.getNewValue());
                    } catch (Exception e1) {
                        log.severe("Ошибка в цикле при обработке change: " + change);
                        e1.printStackTrace();
                    }
                }
                try {
                    insert.execute();
                } catch (Exception e) {
                    // Index 0 keeps the returned batch ahead of changes buffered while the insert
                    // ran, preserving order.
                    changes.addAll(0, batch); // не сохранилось - вернём в буфер до следующей отправки
                    throw e;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
