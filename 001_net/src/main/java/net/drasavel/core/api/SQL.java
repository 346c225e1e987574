/*
 * Gives static access to a process-wide SQLService once setSqlService has installed it. Callers
 * get the primary or slave jOOQ DSLContext, or the current schema name read over a pooled
 * connection. getJooq, getSlaveJooq and currentSchemaName throw IllegalStateException before the
 * service is set. getSqlService returns the raw field, which may be null.
 */
package net.drasavel.core.api;

import java.sql.Connection;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;

public class SQL {

    private static final Logger log = Logger.getLogger(SQL.class.getName());
    private static SQLService sqlService;

    private static SQLService sqlService() {
        if (sqlService == null) {
            throw new IllegalStateException("Сервис sql еще не инициализирован. Вы используете аннотацию InitBeforeAll? Тогда сделайте свой сервис зависимым от SQLService через @DependOn, чтобы он загрузился после SQLService.");
        }

        return sqlService;
    }

    public static DSLContext getJooq() {
        return sqlService().getJooq();
    }

    public static DSLContext getSlaveJooq() {
        return sqlService().getSlaveJooq();
    }

    /**
     * Borrows a connection from the primary context's provider to read its catalog and releases it
     * in finally, even if getCatalog throws. SneakyThrows lets SQLException escape unchecked.
     */
    @SneakyThrows
    public static String currentSchemaName() {
        ConnectionProvider provider = getJooq().configuration().connectionProvider();
        Connection connection = provider.acquire();
        try {
            return connection.getCatalog();
        } finally {
            provider.release(connection);
        }
    }

    public static SQLService getSqlService() {
        return sqlService;
    }

    public static void setSqlService(SQLService sqlService) {
        SQL.sqlService = sqlService;
    }
}
