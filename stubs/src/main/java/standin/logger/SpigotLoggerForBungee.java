// Stand-in for the proxy plugin SpigotLoggerForBungee (outside code that no registry serves), written for this
// project: a plugin of that name (plugin.yml; packed as a jar of its own, target/BungeeLibs-spigotlogger.jar, not
// part of BungeeLibs) through which the proxy's log records pass into log4j. Its field logger, a log4j core Logger,
// is what ExceptionReporterAppender reaches for: an appender added to that logger's context sees every record that
// the proxy, its plugins and the code's java.util.logging loggers log. log4j comes from the proxy's classpath
// (proxy-libs), so this plugin and BungeeLibs see the same log4j classes.
package standin.logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.plugin.Plugin;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.message.ParameterizedMessage;

public class SpigotLoggerForBungee extends Plugin {
    private Logger logger;

    @Override
    public void onLoad() {
        LoggerContext context = (LoggerContext) LogManager.getContext(getClass().getClassLoader(), false);
        LoggerConfig root = context.getConfiguration().getRootLogger();
        // the proxy prints its log itself: here log4j only hands the records on to the appenders added to it
        root.getAppenders().keySet().forEach(root::removeAppender);
        root.setLevel(Level.ALL);
        context.updateLoggers();
        logger = context.getRootLogger();

        Handler handler = new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                logger.log(level(record.getLevel()), new ParameterizedMessage(formatter.formatMessage(record), (Object[]) null, record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        getProxy().getLogger().addHandler(handler);
        java.util.logging.Logger.getLogger("").addHandler(handler);
    }

    private static Level level(java.util.logging.Level level) {
        int value = level.intValue();
        if (value >= java.util.logging.Level.SEVERE.intValue()) {
            return Level.ERROR;
        }
        if (value >= java.util.logging.Level.WARNING.intValue()) {
            return Level.WARN;
        }
        return value >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
    }
}
