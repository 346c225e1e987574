package net.drasavel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jooq.CloseableDSLContext;
import org.jooq.impl.DSL;

import redis.clients.jedis.Jedis;

/**
 * Starts the program as a user does: the stand-in proxy ({@code target/BungeeLibs-proxy.jar}, its libraries in
 * {@code target/proxy-libs}) in its own JVM, in the folder {@code target/it-proxy}, with the packed plugin
 * {@code target/BungeeLibs.jar} in {@code plugins/}, against MariaDB and Redis on this machine.
 * Tests type console lines ({@link #send}) and read what the proxy prints ({@link #await}).
 * <p>
 * Before the start the database is emptied (the schema is migrated by the plugin), Redis is flushed, and the run
 * settings of the start ({@code stubs/run/}), then the test-only ones ({@code src/test/resources/it-proxy/}), are
 * copied into the proxy folder (plugin configs go to {@code plugins/BungeeLibs/}). One proxy serves all integration
 * tests of a run: use player names of your own.
 * <p>
 * Settings (system properties): {@code it.db} (default mserver), {@code it.redisPort} (default 6379),
 * {@code buildDir} (the build folder, set by the pom).
 */
public final class ProxyHarness {
    /**
     * This name is put between backticks in DROP and CREATE DATABASE, so it must be a plain
     * database name.
     */
    public static final String DB = System.getProperty("it.db", "mserver");
    public static final int REDIS_PORT = Integer.getInteger("it.redisPort", 6379);
    public static final String DB_URL = "jdbc:mysql://localhost:3306/" + DB;
    public static final String DB_USER = "mserver";
    public static final String DB_PASSWORD = "mserver";
    public static final String REDIS_PASSWORD = "mserver";
    /** The password {@link #register} gives a player */
    public static final String PASSWORD = "Secret77";
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);

    /**
     * Guarded by the class lock in shared(). There is one proxy per test JVM, and the shutdown
     * hook stops it.
     */
    private static ProxyHarness shared;

    private final File dir;
    private final Process process;
    private final PrintWriter stdin;
    private final List<String> lines = new ArrayList<>();

    /**
     * The running proxy with the plugin enabled, started on first use
     */
    public static synchronized ProxyHarness shared() {
        if (shared == null) {
            shared = new ProxyHarness();
            Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
        }
        return shared;
    }

    private ProxyHarness() {
        Path target = Paths.get(System.getProperty("buildDir", "target")).toAbsolutePath();
        dir = target.resolve("it-proxy").toFile();
        try {
            // Removes files left by an earlier run, so every run starts from the same folder.
            FileUtils.deleteDirectory(dir);
            FileUtils.copyDirectory(Paths.get("stubs/run").toFile(), dir);
            // Copied after stubs/run, so a test file replaces the run file at the same path.
            FileUtils.copyDirectory(Paths.get("src/test/resources/it-proxy").toFile(), dir);
            File plugins = new File(dir, "plugins/BungeeLibs");
            plugins.mkdirs();
            Files.copy(target.resolve("BungeeLibs.jar"), new File(dir, "plugins/BungeeLibs.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(target.resolve("BungeeLibs-spigotlogger.jar"), new File(dir, "plugins/SpigotLoggerForBungee.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Written after the copies, so these connection settings win over any copied mysql.yml
            // or redis.yml.
            FileUtils.writeStringToFile(new File(plugins, "mysql.yml"), "url: " + DB_URL + "\nusername: " + DB_USER
                    + "\npassword: " + DB_PASSWORD + "\nuse-data: true\ndata-url: " + DB_URL + "\ndata-user: " + DB_USER
                    + "\ndata-pass: " + DB_PASSWORD + "\n", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(plugins, "redis.yml"), "host: localhost\nport: " + REDIS_PORT
                    + "\npassword: " + REDIS_PASSWORD + "\n", StandardCharsets.UTF_8);
            // The database and Redis are emptied before the proxy starts, and the plugin then
            // migrates the empty schema.
            resetDatabase();
            try (Jedis jedis = redis()) {
                jedis.flushAll();
            }

            String classpath;
            try (Stream<Path> libs = Files.list(target.resolve("proxy-libs"))) {
                classpath = Stream.concat(Stream.of(target.resolve("BungeeLibs-proxy.jar")), libs)
                        .map(Path::toString).collect(Collectors.joining(File.pathSeparator));
            }
            // redirectErrorStream merges stderr into stdout, so read() also sees error output and
            // drains the only pipe.
            process = new ProcessBuilder("java", "--add-opens", "java.base/java.time=ALL-UNNAMED", "-cp", classpath,
                    "net.md_5.bungee.BungeeCordLauncher")
                    .directory(dir).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Autoflush is on, so each println reaches the proxy console at once.
        stdin = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(this::read, "proxy output");
        // A daemon thread, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The parenthesis is escaped because the argument is a regular expression. Startup gets 3
        // minutes instead of 20 s.
        await(0, "Done \\(stand-in proxy", TimeUnit.MINUTES.toMillis(3));
    }

    private void resetDatabase() {
        // The URL names no database, because the one named DB may not exist yet.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/", DB_USER, DB_PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS `" + DB + "`");
            statement.execute("CREATE DATABASE `" + DB + "` CHARACTER SET utf8mb4");
        } catch (SQLException e) {
            throw new IllegalStateException("MariaDB is not reachable: run scripts/start-services.sh", e);
        }
    }

    private void read() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println("proxy> " + line);
                synchronized (lines) {
                    lines.add(line);
                    // Wakes every waiting await(), which then scans on from where it stopped.
                    lines.notifyAll();
                }
            }
        } catch (IOException ignored) {
            // the proxy stopped
        }
    }

    /**
     * Types a console line: a command, or a host line such as "!join Alice" / "!chat Alice /help"
     */
    public void send(String line) {
        stdin.println(line);
    }

    /**
     * Position in the output: the lines after it are what came out later
     */
    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /**
     * Sends a line and waits for an output line after it that matches the regular expression
     */
    public String sendAndAwait(String line, String regex) {
        int mark = mark();
        send(line);
        return await(mark, regex);
    }

    /**
     * Waits for a line after the mark that contains a match of the regular expression
     */
    public String await(int mark, String regex) {
        return await(mark, regex, TIMEOUT_MILLIS);
    }

    public String await(int mark, String regex, long timeoutMillis) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            int index = mark;
            while (true) {
                // index survives each wait, so lines that were already checked are not checked
                // again.
                for (; index < lines.size(); index++) {
                    if (pattern.matcher(lines.get(index)).find()) {
                        return lines.get(index);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                // Fails at the deadline, or at once if the proxy has exited and all its output has
                // been scanned. left is checked before waiting because wait(0) would wait without
                // limit.
                if (left <= 0 || !process.isAlive() && index >= lines.size()) {
                    throw new AssertionError("No line matching /" + regex + "/ after line " + mark + ", got:\n"
                            + String.join("\n", lines.subList(Math.min(mark, lines.size()), lines.size())));
                }
                try {
                    // A wakeup can come early or be spurious, so the loop checks the lines and the
                    // deadline again.
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Output lines after the mark
     */
    public List<String> linesSince(int mark) {
        synchronized (lines) {
            return new ArrayList<>(lines.subList(Math.min(mark, lines.size()), lines.size()));
        }
    }

    // ---------------------------------------------------------------- a player's steps

    /**
     * A new player joins from the address, is asked to register, registers with {@link #PASSWORD} and reaches the hub;
     * returns once the password is stored (it is written asynchronously)
     */
    public void register(String name, String ip) {
        await(join(name, ip), "\\[to " + name + "\\] .*/register");
        await(chat(name, "/register " + PASSWORD + " " + PASSWORD), "\\[(join|connect) " + name + "\\] connected to hub-1");
        // The password is written asynchronously, so reaching the hub does not prove it is stored.
        awaitCount(1, "SELECT COUNT(*) FROM player_passwords JOIN players ON id = player_id WHERE name = ?", name);
    }

    /**
     * A player joins from the address. The login refuses new players past a limit per minute (with no reason): then
     * the player joins again 10 s later.
     *
     * @return the mark before the join that was let through
     */
    public int join(String name, String ip) {
        // After 13 attempts (0 to 12), which is more than two minutes of waiting, it gives up and
        // returns the mark of the last attempt even though that attempt was refused.
        for (int attempt = 0; ; attempt++) {
            int mark = mark();
            send("!join " + name + " " + ip);
            String line = await(mark, "\\[join " + name + "\\] connected|\\[kick " + name + "\\]|Логин игрока " + name
                    + " отменен с причиной: null");
            if (!line.contains("причиной: null") || attempt == 12) {
                return mark;
            }
            // Waits for the kick of the refused attempt, so that line comes before the next
            // attempt's mark.
            await(mark, "\\[kick " + name + "\\]");
            sleep(10_000);
        }
    }

    /**
     * The player types a line, no sooner than 600 ms after the previous one (a player may send a command only every
     * 500 ms: ChatService)
     *
     * @return the mark before the line
     */
    public int chat(String name, String text) {
        // The sleep comes before mark(), so the returned mark sits right before this line's
        // output.
        sleep(600);
        int mark = mark();
        send("!chat " + name + " " + text);
        return mark;
    }

    /**
     * The player leaves, once the proxy has had time to write (asynchronously) that the player is online
     */
    public void quit(String name) {
        sleep(500);
        sendAndAwait("!quit " + name, "\\[quit " + name + "\\]");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- the database

    public void sql(String sql, Object... args) {
        try (CloseableDSLContext db = db()) {
            db.execute(sql, args);
        }
    }

    /**
     * The first column of the first row as an int (e.g. a COUNT)
     */
    public int count(String sql, Object... args) {
        try (CloseableDSLContext db = db()) {
            // fetchOne gives null when there is no row, so a query with no result throws
            // NullPointerException. id() of an unknown name does the same.
            return db.fetchOne(sql, args).get(0, int.class);
        }
    }

    /**
     * Waits up to 5 s until the query counts the expected number (the plugin writes asynchronously)
     */
    public void awaitCount(int expected, String sql, Object... args) {
        // 50 × 100 ms is about 5 s plus query time. The count is queried once more afterwards for
        // the result and the error message.
        for (int i = 0; i < 50 && count(sql, args) != expected; i++) {
            sleep(100);
        }
        int actual = count(sql, args);
        if (actual != expected) {
            throw new AssertionError("expected " + expected + " but was " + actual + ": " + sql);
        }
    }

    /**
     * The player's id in the `players` table
     */
    public int id(String name) {
        return count("SELECT id FROM players WHERE name = ?", name);
    }

    /**
     * The proxy's database, for checking what the plugin wrote (close it after use)
     */
    public CloseableDSLContext db() {
        // Each call opens a new connection, which the caller must close, for example with
        // try-with-resources.
        return DSL.using(DB_URL + "?useSSL=false&allowPublicKeyRetrieval=true", DB_USER, DB_PASSWORD);
    }

    public Jedis redis() {
        Jedis jedis = new Jedis("localhost", REDIS_PORT);
        jedis.auth(REDIS_PASSWORD);
        return jedis;
    }

    /**
     * The proxy's working folder (config.yml, plugins/)
     */
    public File dir() {
        return dir;
    }

    /**
     * The proxy's process id (to attach to it, e.g. over JMX)
     */
    public long pid() {
        return process.pid();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    private void stop() {
        if (process.isAlive()) {
            // The proxy is given 30 s to stop after "end". It is killed if it is still running
            // after that, or if the wait is interrupted.
            send("end");
            try {
                if (!process.waitFor(30, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
        }
    }
}
