/*
 * Log4j appender that forwards exceptions from WARN, ERROR and FATAL events to
 * ExceptionReporterService. It reports exceptions in two ways. First, from a Throwable attached to
 * the event, walking its cause chain. Second, by recognising exceptions printed as plain text, one
 * line per event, and reassembling them across calls. registerLoggerAppender attaches it to the
 * root logger, and on BungeeCord also to the logger of the SpigotLoggerForBungee plugin.
 */
package net.drasavel.core.service.exceptionreporter;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.util.MyObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;

@Plugin(name = "ExceptionReporterAppender", category = "Core", elementType = "appender", printObject = true)
public class ExceptionReporterAppender extends AbstractAppender {

    /**
     * Caps the frames kept per reported exception in both paths; extra frames are dropped.
     */
    private static final int limitStackTraceSize = 100;

    @SneakyThrows
    public static void registerLoggerAppender() {
        // Min FATAL and max WARN bound the range by severity, so FATAL, ERROR and WARN are
        // accepted and INFO and below are denied.
        Filter filter = LevelRangeFilter.createFilter(Level.FATAL, Level.WARN, Filter.Result.ACCEPT, Filter.Result.DENY);
        PatternLayout layout = PatternLayout.createDefaultLayout();

        ExceptionReporterAppender appender = new ExceptionReporterAppender("ExceptionReporterAppender", filter, layout);
        appender.start();
        if (ServerUtils.IS_PLATFORM_BUNGEE) {
            // Reached by reflection through the BungeeCord instance and the plugin's logger field,
            // which must hold a log4j core Logger for the cast below to succeed.
            Object object = MyObject.wrap(Class.forName("net.md_5.bungee.BungeeCord"))
                    .invokeMethod("getInstance")
                    .invokeMethod("getPluginManager")
                    .invokeMethod("getPlugin", "SpigotLoggerForBungee")
                    .getObject();
            Field field = object.getClass().getDeclaredField("logger");
            field.setAccessible(true);
            Logger logger = (Logger) field.get(object);
            LoggerContext lc = logger.getContext();
            // The appender is first registered in the configuration, then fetched back by name for
            // the root logger; updateLoggers makes existing loggers pick up the change.
            lc.getConfiguration().addAppender(appender);
            lc.getRootLogger().addAppender(lc.getConfiguration().getAppender(appender.getName()));
            lc.updateLoggers();
        }

        Logger logger = (Logger) LogManager.getRootLogger();
        LoggerContext lc = logger.getContext();
        lc.getConfiguration().addAppender(appender);
        lc.getRootLogger().addAppender(lc.getConfiguration().getAppender(appender.getName()));
        lc.updateLoggers();
    }

    /**
     * Header line of the exception being reassembled from text, or null when none is open. It is
     * volatile so the unlocked check in append can skip the lock, and the check is repeated inside
     * the lock.
     */
    private volatile String parseExceptionFirstLine;
    /**
     * Collected "\tat" lines for that header; guarded by parseExceptionLock.
     */
    private final List<String> parseExceptionStackTraceList = new ArrayList<>();
    private final Object parseExceptionLock = new Object();
    public ExceptionReporterAppender(String name, Filter filters, Layout<? extends Serializable> layout) {
        super(name, filters, layout);
    }

    @Override
    public void append(LogEvent logEvent) {
        Message message = logEvent.getMessage();
        // An event without a message is ignored, including any throwable it carries.
        if (message == null) {
            return;
        }

        // Отправляем информацию о данном эксепшене
        Throwable throwable = logEvent.getThrown() != null ? logEvent.getThrown() : message.getThrowable();
        // Each throwable in the cause chain is reported on its own, with up to 100 frames in the
        // same "\tat" format as printed traces. A throwable with an empty stack trace is not
        // reported.
        while (throwable != null) {
            StringBuilder stackTrace = new StringBuilder();
            StackTraceElement[] trace = throwable.getStackTrace();
            final int traceLength = Math.min(limitStackTraceSize, trace.length);
            for (int i = 0; i < traceLength; i++) {
                StackTraceElement element = trace[i];
                if (stackTrace.length() != 0) {
                    stackTrace.append('\n');
                }
                stackTrace.append("\tat ").append(element);
            }
            if (stackTrace.length() != 0) {
                ExceptionReporterService.getInstance().commitException(throwable.getClass().getName(), throwable.getLocalizedMessage(), stackTrace.toString());
            }
            throwable = throwable.getCause();
        }

        String msg = message.getFormattedMessage();
        // In the text path, a header line opens a capture, following "\tat" lines extend it, and
        // the first other line closes it.
        boolean stackTraceMessage = msg.startsWith("\tat ");

        // Есть ли предыдущий эксепшн
        if (parseExceptionFirstLine != null) {
            String commitExceptionClassName = null, commitExceptionMessage = null, commitExceptionStackTrace = null;
            synchronized (parseExceptionLock) {
                if (parseExceptionFirstLine != null) {
                    // дополняем стек
                    if (stackTraceMessage) {
                        if (parseExceptionStackTraceList.size() < limitStackTraceSize) {
                            parseExceptionStackTraceList.add(msg);
                        }
                        // Добавить ошибку в очередь на отплавку
                    } else {
                        // A header without frames is dropped. Example: "Caused by:
                        // java.io.IOException: Broken pipe" loses its prefix. Splitting on any ':'
                        // or ' ' characters into at most two parts then gives class
                        // java.io.IOException and message "Broken pipe". Without a separator the
                        // message is empty.
                        if (!parseExceptionStackTraceList.isEmpty()) {
                            String firstLineWithoutPrefix = StringUtils.removeStart(parseExceptionFirstLine, "Caused by: ");
                            String[] classNameAndMessage = StringUtils.split(firstLineWithoutPrefix, ": ", 2);
                            commitExceptionClassName = classNameAndMessage[0];
                            if (classNameAndMessage.length > 1) {
                                commitExceptionMessage = classNameAndMessage[1];
                            } else {
                                commitExceptionMessage = "";
                            }
                            commitExceptionStackTrace = StringUtils.join(parseExceptionStackTraceList, '\n');
                        }
                        parseExceptionFirstLine = null;
                        parseExceptionStackTraceList.clear();
                    }
                }
            }

            // Отправляем ошибку
            if (commitExceptionClassName != null) {
                ExceptionReporterService.getInstance().commitException(commitExceptionClassName, commitExceptionMessage, commitExceptionStackTrace);
            }
        }

        // Проверяем, не является ли текущий месседж строчкой эксепшена
        if (!stackTraceMessage && (msg.endsWith("Exception") || msg.contains("Exception: ") ||
                msg.endsWith("Error") || msg.contains("Error: ") ||
                msg.endsWith("Throwable") || msg.contains("Throwable: "))) {
            // This check runs after any previous capture is closed. So the line that closes one
            // capture, such as a "Caused by" line, opens the next.
            synchronized (parseExceptionLock) {
                parseExceptionFirstLine = msg;
                parseExceptionStackTraceList.clear();
            }
        }
    }
}
