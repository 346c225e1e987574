package net.drasavel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.drasavel.ProxyHarness;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The data layer under the running program: schema, player data, messages by key, permissions, Redis
 */
class DataLayerIT {
    /**
     * All test classes share one proxy and one database.
     */
    private final ProxyHarness proxy = ProxyHarness.shared();

    @Test
    void schemaMigratesOnAnEmptyDatabaseAndPlayerDataRoundTrips() {
        // the harness emptied the database before the start: every migration ran, none failed
        assertEquals(0, proxy.count("SELECT COUNT(*) FROM flyway_schema_history_main WHERE success = 0"));
        assertEquals(1, proxy.count("SELECT COUNT(*) FROM flyway_schema_history_main WHERE version = '1'"));

        // a reload of the SQL service closes the old pool, not the new one (closed 2 s later)
        proxy.sendAndAwait("bservice reload defaultSQLService", "Модуль перезагружен");
        // Three seconds outlasts the 2 s delay before the old pool closes, so later steps run
        // after it.
        ProxyHarness.sleep(3000);

        // the language follows the client, is stored, and is loaded again at the next join
        proxy.register("Bobrik", "10.60.0.1");
        proxy.send("!settings Bobrik en_US");
        proxy.awaitCount(1, "SELECT lang FROM players WHERE name = 'Bobrik'");
        proxy.quit("Bobrik");
        // The mark is taken before the rejoin, so the Session line comes from this join.
        int mark = proxy.mark();
        proxy.send("!join Bobrik 10.60.0.1");
        proxy.await(mark, "Session\\{name=Bobrik, id=\\d+, .*lang=EN");
    }

    @Test
    void aKeyIsTranslatedFallsBackAndIsFilledWhenRedisBringsIt() {
        proxy.register("Evelina", "10.60.0.2");
        proxy.send("!settings Evelina en_US");
        proxy.awaitCount(1, "SELECT lang FROM players WHERE name = 'Evelina'");
        // The group's display name is looked up under "префикс_" plus the group's name.
        proxy.sql("INSERT INTO messages(`key`, message) VALUES ('префикс_tester', '§aТестер')");
        // The reload makes the service read the new row.
        proxy.sendAndAwait("bservice reload defaultMessageService", "\\[console\\]");

        int mark = proxy.mark();
        try (Jedis jedis = proxy.redis()) {
            jedis.publish("permission.group_announcement", "Alice:tester");
            // English text of the key, its replacements filled; the group's name has only Russian: Russian is shown
            proxy.await(mark, "\\[to Evelina\\] .*§6Alice §egot the group §aТестер§e!");
            jedis.publish("permission.group_announcement", "Alice:nogroup");
            // With no such key, the text names the missing key.
            proxy.await(mark, "\\[to Evelina\\] .*Message 'префикс_nogroup' not found");
        }
    }

    @Test
    void aPermissionGivenToAGroupReachesThePlayersOfTheGroup() {
        // the permissions command is registered under the name the code gives it: b}/'}
        // creating a group reloads the online players' permissions asynchronously: the player joins after it
        proxy.sendAndAwait("b}/'} creategroup testers", "\\[console\\]");
        proxy.sendAndAwait("b}/'} group testers add test.perm", "\\[console\\]");
        proxy.sendAndAwait("b}/'} group testers add drasavel.libs.command.checkperm", "\\[console\\]");
        proxy.register("Cidrus", "10.60.0.3");
        // Before Cidrus is in the group, the check answers that there is no permission.
        proxy.await(proxy.chat("Cidrus", "/bcheckperm test.perm"), "\\[to Cidrus\\] .*(нет прав|no permission)");

        proxy.sendAndAwait("b}/'} user Cidrus group add testers", "\\[console\\]");
        // Once Cidrus is added to testers, the same check answers true.
        proxy.await(proxy.chat("Cidrus", "/bcheckperm test.perm"), "\\[to Cidrus\\] .*true.*");
    }
}
