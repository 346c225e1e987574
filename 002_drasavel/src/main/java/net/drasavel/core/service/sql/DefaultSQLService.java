/*
 * Opens MySQL connection pools with jOOQ contexts over them, driven by the mysql config. There is
 * one required main database, which is migrated with Flyway and registered with SQL, plus optional
 * 'data' and 'mode' databases enabled by use-data and use-mode. init opens everything, and
 * afterConfigReload closes and then reopens it. The pool fields are shared by the health timer,
 * the getters and onDisable, which closes the pools it captured two seconds later. The getters for
 * the optional contexts throw while those databases are not connected.
 */
package net.drasavel.core.service.sql;

import com.p6spy.engine.spy.P6DataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.SQLService;
import net.drasavel.core.util.Try;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.flywaydb.core.Flyway;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@InitBeforeAll
@Service
public class DefaultSQLService extends ConfigurableService implements SQLService {
    private static final Logger log = Logger.getLogger(DefaultSQLService.class.getName());

    /**
     * Context over the main pool, wrapped in P6DataSource when log-query is true.
     */
    private DSLContext jooq;


    private DSLContext slaveJooq;
    private DSLContext modeJooq;
    private HikariDataSource hikariDataSource;
    private HikariDataSource slaveHikariDataSource;
    private HikariDataSource modeHikariDataSource;

    @Override
    public String getConfigName() {
        return "mysql";
    }

    @PostConstruct
    public void init() {
        this.onEnable();

        // On a 10-second schedule, a null or closed main pool triggers reload(); the data and mode
        // pools are not checked.
        AsyncScheduler.timer(() -> {
            if (hikariDataSource == null || hikariDataSource.isClosed()) {
                log.severe("Соединение с базой пропало, восстанавливаем...");
                reload();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    @Override
    public void afterConfigReload() {
        // Disable runs first so the old pools are captured for closing before onEnable overwrites
        // the fields.
        this.onDisable();
        this.onEnable();
    }

    public void onEnable() {
        // A main connection failure propagates as RuntimeException, while the optional databases
        // below only log their errors, so the service still starts without them.
        this.connectMySQL();

        try {
            boolean useData = config.getOrSet("use-data", false);

            if (useData) {
                Pair<HikariDataSource, DSLContext> connection = connectMySQL("data");
                this.slaveHikariDataSource = connection.getLeft();
                this.slaveJooq = connection.getRight();
            }
        } catch (Exception e) {
            log.severe("Ошибка подключения к data базе, настройте в mysql.yml данные для подключения к 'data' базе и укажите use-data: true");
            e.printStackTrace();
        }

        try {
            boolean useData = config.getOrSet("use-mode", false);

            if (useData) {
                Pair<HikariDataSource, DSLContext> connection = connectMySQL("mode");
                this.modeHikariDataSource = connection.getLeft();
                this.modeJooq = connection.getRight();
            }
        } catch (Exception e) {
            log.severe("Ошибка подключения к mode базе, настройте в mysql.yml данные для подключения к 'mode' базе и укажите use-mode: true");
            e.printStackTrace();
        }
    }

    @PreDestroy
    public void onDisable() {
        log.info("Выполняем оставшиеся запросы...");
        log.info("Отключение сессий с базой данных.");

        // The pools are copied into locals now because onEnable may replace the fields before the
        // delayed close runs, and the new pools must stay open.
        final HikariDataSource mainSource = hikariDataSource;
        final HikariDataSource slaveSource = slaveHikariDataSource;
        final HikariDataSource modeSource = modeHikariDataSource;

        // The 2-second delay lets queries that are already running finish before the pools close.
        AsyncScheduler.later(() -> {
            Try.ignore(() -> mainSource.close());

            if (slaveSource != null)
                Try.ignore(() -> slaveSource.close());

            if (modeSource != null)
                Try.ignore(() -> modeSource.close());

        }, 2, TimeUnit.SECONDS);

    }

    private void connectMySQL() {
        Config config = this.getConfig();
        config.setDescription("log-query - логировать ли все sql запросы в консоль");

        // By default this points at a local database named server, with user root and an empty
        // password.
        String url = config.getOrSet("url", "jdbc:mysql://localhost:3306/server");
        String user = config.getOrSet("username", "root");
        String password = config.getOrSet("password", "");

        HikariConfig hikariConfig = getDefaultHikariConfig(url, user, password);
        try {
            this.hikariDataSource = new HikariDataSource(hikariConfig);

            try {
                // A failed migration is only logged, so the service keeps running on the
                // unmigrated schema.
                this.migrateDatabase(hikariDataSource);
            } catch (Exception e) {
                log.warning("НЕ УДАЛОСЬ ПРОВЕСТИ МИГРАЦИЮ БД!");
                e.printStackTrace();
            }

            boolean logQuery = Try.ignore(() -> this.getConfig().getOrSet("log-query", false), false);

            // With log-query on, P6DataSource wraps the pool so each statement is logged;
            // otherwise the plain pool is used.
            this.jooq = DSL.using(logQuery ? new P6DataSource(hikariDataSource) : hikariDataSource, SQLDialect.MYSQL);
            this.jooq.data().put("database-name", StringUtils.substringAfterLast(url, "/"));
            SQL.setSqlService(this);

        } catch (Exception e) {
            // Any failure here, including pool creation, aborts onEnable before the optional
            // databases are tried.
            throw new RuntimeException("СОЕДИНЕНИЕ С БД НЕ УСТАНОВЛЕНО!", e);
        }
    }

    private Pair<HikariDataSource, DSLContext> connectMySQL(String prefix) {
        Config config = this.getConfig();
        // Keys are prefixed, e.g. "data-url", "data-user" and "data-pass", unlike the main
        // "username" and "password"; no Flyway migration runs for these databases.
        String url = config.getOrSet(prefix + "-url", "jdbc:mysql://localhost:3306/server");
        String user = config.getOrSet(prefix + "-user", "root");
        String password = config.getOrSet(prefix + "-pass", "");

        HikariConfig hikariConfig = getDefaultHikariConfig(url, user, password);
        try {
            HikariDataSource dataSource = new HikariDataSource(hikariConfig);

            final boolean logQuery = Try.ignore(() -> this.getConfig().getOrSet("log-query", false), false);
            DSLContext jooq = DSL.using(logQuery ? new P6DataSource(dataSource) : dataSource, SQLDialect.MYSQL);
            jooq.data().put("database-name", StringUtils.substringAfterLast(url, "/"));

            return new ImmutablePair<>(dataSource, jooq);
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось соединиться с базой данных `" + prefix + "`", e);
        }
    }

    /**
     * Shared pool settings: at most 10 connections, prepared-statement caching, UTF-8, SSL off,
     * and the JVM default time zone sent as serverTimezone.
     */
    private HikariConfig getDefaultHikariConfig(String url, String user, String password) {
        HikariConfig hikariConfig = new HikariConfig();

        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(user);
        hikariConfig.setPassword(password);
        hikariConfig.setDriverClassName("com.mysql.jdbc.Driver");
        hikariConfig.setMaximumPoolSize(10);
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        hikariConfig.addDataSourceProperty("characterEncoding", "utf8");
        hikariConfig.addDataSourceProperty("useUnicode", "true");

        hikariConfig.addDataSourceProperty("useSSL", "false");

        hikariConfig.addDataSourceProperty("useJDBCCompliantTimezoneShift", "true");
        hikariConfig.addDataSourceProperty("useLegacyDatetimeCode", "false");
        hikariConfig.addDataSourceProperty("serverTimezone", TimeZone.getDefault().getID());

        return hikariConfig;
    }

    private void migrateDatabase(HikariDataSource dataSource) {
        this.migrateDatabase(dataSource, this.getPlatform().getPluginClassLoader(), "flyway_schema_history_main", "classpath:db/migration");
    }

    public void migrateDatabase(HikariDataSource dataSource, ClassLoader classLoader, String flywayTable, String path) {
        Flyway flyway = new Flyway(classLoader);
        flyway.setDataSource(dataSource);
        // baselineOnMigrate lets Flyway adopt an existing schema that has no history table instead
        // of failing.
        flyway.setBaselineOnMigrate(true);
        // Because the history table name is a parameter, separate migration sets can keep separate
        // version histories in one schema.
        flyway.setTable(flywayTable);
        flyway.setLocations(path);
        flyway.migrate();
    }

    @Override
    public DSLContext getJooq() {
        return jooq;
    }

    @Override
    public DSLContext getSlaveJooq() {
        if (slaveJooq == null) {
            throw new IllegalStateException("соединение с базой 'data' не установлено, настройте в mysql.yml данные для подключения к 'data' базе и укажите use-data: true");
        }

        return slaveJooq;
    }

    @Override
    public DSLContext getModeJooq() {
        if (modeJooq == null) {
            throw new IllegalStateException("соединение с базой 'mode' не установлено, настройте в mysql.yml данные для подключения к 'mode' базе и укажите use-mode: true");
        }

        return modeJooq;
    }

    /**
     * Returns the raw pool, not the P6-wrapped one, so queries through it are not logged even when
     * log-query is on.
     */
    public DataSource getDataSource() {
        return this.hikariDataSource;
    }

    public DataSource getSlaveDataSource() {
        // Null unless the 'data' connection has been opened, unlike getSlaveJooq, which throws.
        return this.slaveHikariDataSource;
    }

    public DataSource getModeDataSource() {
        return this.modeHikariDataSource;
    }
}
