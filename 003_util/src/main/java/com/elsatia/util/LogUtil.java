package com.elsatia.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Shared logging helpers.
 */
public class LogUtil {

    public static final String BASE_LOGGER = "";

    public static final String BASE_ELSATIA_LOGGER = "com.elsatia";

    /**
     * Loads the Sun specific helper if available, otherwise falls back to a plain one.
     */
    private static final LoggingHelper HELPER = AccessController
            .doPrivileged(new PrivilegedAction<LoggingHelper>() {
                @Override
                public LoggingHelper run() {
                    // The helper is loaded by name so this class still works where
                    // SunLoggingHelper, or the platform classes it relies on, are missing.
                    // Catching Throwable also covers linkage errors, and any failure falls back to
                    // plain records. The lookup runs privileged, so loading uses this class's
                    // permissions rather than the first caller's.
                    try {
                        Class<?> helperClazz = Class.forName("com.elsatia.util.SunLoggingHelper");
                        return (LoggingHelper) helperClazz.newInstance();
                    } catch (Throwable t) {
                        return new DummyLoggingHelper();
                    }
                }
            });

    /**
     * Decides which classes should be treated as logging classes when determining the caller of a LogRecord.
     * @see com.elsatia.util.LogUtil#customLogRecord(CallerFilter, Level, String)
     */
    public static abstract class CallerFilter {
        public abstract boolean isLogClass(String classname);
    }

    private LogUtil() {
        // for utils class
    }

    public static Logger getLogger(Class<?> cl) {
        // There is one logger per package, so all classes of a package share its level and
        // handlers.
        return Logger.getLogger(classToLogName(cl));
    }

    /**
     * Loggers are named after the package of the class, not the class itself.
     */
    static String classToLogName(Class<?> cl) {
        return cl.getPackage().getName();
    }

    public static void infoDebug(Logger log, String msg, Throwable t) {
        logDebug(Level.INFO, log, msg, t);
    }

    public static void warnDebug(Logger log, String msg, Throwable t) {
        logDebug(Level.WARNING, log, msg, t);
    }

    /**
     * Log a message at the given level, with or without stack trace depending on whether the logger is at FINE level.
     * Good if you're catching an Exception somewhere and want to log it, but don't want to spam up the general log
     * file if it's unlikely to be of any help anyway.
     */
    private static void logDebug(Level level, Logger log, String msg, Throwable t) {
        // When FINE is enabled the full stack trace is attached. Otherwise only the throwable's
        // toString is appended, e.g. "Read failed: java.io.IOException: closed". If neither level
        // is enabled, nothing is logged.
        if (log.isLoggable(Level.FINE)) {
            doLog(log, level, msg, t);
        } else if (log.isLoggable(level)) {
            doLog(log, level, msg + ": " + t);
        }
    }

    /**
     * Sets the log level of the given log.
     * @param logName name of the log.
     * @param level level to use.
     * @return the old level.
     */
    public static Level setLevel(String logName, Level level) {
        Logger log = Logger.getLogger(logName);
        // getLevel returns null when the level is inherited. Passing that null back to setLevel
        // restores inheritance.
        Level oldLevel = log.getLevel();
        log.setLevel(level);
        return oldLevel;
    }

    /**
     * Sets the log level of the given log. The returned {@link Map.Entry} can be used later to restore the log level.
     * <p>
     * To use this method, do something like the following:
     * 
     * <pre>
     * Map.Entry&lt;Logger, Level&gt; logE = LogUtil.pushLevel(&quot;com.myapp&quot;, Level.FINE);
     * try {
     *   ...
     * } finally {
     *   LogUtil.popLevel(logE);
     * }
     * </pre>
     * 
     * @param logName
     *            name of the log.
     * @param level
     *            level to use.
     * @return entry to be used with {@link #popLevel(Map.Entry)}.
     */
    public static Map.Entry<Logger, Level> pushLevel(String logName, Level level) {
        Logger log = Logger.getLogger(logName);
        // The saved level may be null, meaning it is inherited from the parent; popLevel restores
        // that as well.
        Level oldLevel = log.getLevel();
        log.setLevel(level);
        return CollectionUtil.newImmutableEntry(log, oldLevel);
    }

    /**
     * Restores the log level for the log specified in <code>logE</code> to the level that was there before it
     * was pushed.
     * 
     * @param logE
     *            entry output from {@link #pushLevel(String, Level)}.
     */
    public static void popLevel(Map.Entry<Logger, Level> logE) {
        // A null entry is ignored, so popLevel can sit in a finally block whose pushLevel never
        // ran.
        if (logE == null) {
            return;
        }
        Logger log = logE.getKey();
        Level level = logE.getValue();
        log.setLevel(level);
    }

    /**
     * Set the console log level for all console handlers of the root logger.
     * 
     * @param level
     *            the new level for all console handlers of the root logger.
     */
    public static void setConsoleLevel(Level level) {
        Logger rootLogger = Logger.getLogger(BASE_LOGGER);

        // Only handlers attached directly to the root logger are changed. Handlers on other
        // loggers keep their level.
        for (Handler handler : rootLogger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                handler.setLevel(level);
            }
        }
    }

    /**
     * Logs to the given severe log with the given message and error.
     * 
     * @param logger
     *            the logger to log to.
     * @param msg
     *            the log message.
     * @param t
     *            the error to include.
     */
    public static void severe(Logger logger, String msg, Throwable t) {
        doLog(logger, Level.SEVERE, msg, t);
    }

    /**
     * Logs to the given severe log with the given formatted message and error.
     * 
     * @param logger
     *            the logger to log to.
     * @param t
     *            the error to include.
     * @param msgFmt
     *            the log message format string.
     * @param args
     *            the log message format string arguments.
     */
    public static void severe(Logger logger, Throwable t, String msgFmt, Object... args) {
        // Formatting happens before any level check, and a bad format throws
        // IllegalFormatException instead of logging.
        String msg = String.format(msgFmt, args);

        severe(logger, msg, t);
    }

    /**
     * Logs to the given warning log with the given message and error.
     * 
     * @param logger
     *            the logger to log to.
     * @param msg
     *            the log message.
     * @param t
     *            the error to include.
     */
    public static void warning(Logger logger, String msg, Throwable t) {
        doLog(logger, Level.WARNING, msg, t);
    }

    /**
     * Logs to the given warning log with the given formatted message and error.
     * 
     * @param logger
     *            the logger to log to.
     * @param t
     *            the error to include.
     * @param msgFmt
     *            the log message format string.
     * @param args
     *            the log message format string arguments.
     */
    public static void warning(Logger logger, Throwable t, String msgFmt, Object... args) {
        String msg = String.format(msgFmt, args);

        warning(logger, msg, t);
    }

    /**
     * Logs to the given info log with the given formatted message.
     * 
     * @param logger
     *            the logger to log to.
     * @param msgFmt
     *            the log message format string.
     * @param args
     *            the log message format string arguments.
     */
    public static void info(Logger logger, String msgFmt, Object... args) {
        // The message is formatted even when INFO is disabled.
        doLog(logger, Level.INFO, String.format(msgFmt, args));
    }

    /**
     * Logs to the given fine log with the given formatted message.
     * 
     * @param logger
     *            the logger to log to.
     * @param msgFmt
     *            the log message format string.
     * @param args
     *            the log message format string arguments.
     */
    public static void fine(Logger logger, String msgFmt, Object... args) {
        // The message is formatted unconditionally, so callers on hot paths pay for String.format
        // even when FINE is off.
        doLog(logger, Level.FINE, String.format(msgFmt, args));
    }

    /**
     * Removes, flushes and closes all of the handlers for the given logger, ignoring failures.
     * 
     * @param logger
     *            the logger.
     */
    public static void closeHandlersQuietly(Logger logger) {
        closeHandlers(logger, null);
    }

    /**
     * Removes, flushes and closes all of the handlers for the given logger.
     * 
     * @param logger
     *            the logger.
     * @param failureLogger
     *            the logger to log failures to. Can be null.
     */
    public static void closeHandlers(Logger logger, Logger failureLogger) {
        if (logger == null) {
            return;
        }
        // getHandlers returns a separate array, so removing handlers inside the loop is allowed.
        for (Handler handler : logger.getHandlers()) {
            try {
                // Each handler is removed before closing, so no more records reach it once it is
                // closed. A failure on one handler does not stop the rest.
                logger.removeHandler(handler);

                closeHandler(handler, failureLogger);
            } catch (Throwable t) {
                // Failed removing handler.
                if (failureLogger != null) {
                    warnDebug(failureLogger, "Failed removing handler " + handler, t);
                }
            }
        }
    }

    /**
     * Flushes and closes the logger handler gracefully.
     * 
     * @param handler
     *            the logger handler
     * @param failureLogger
     *            the logger to log failures to. Can be null.
     */
    public static void closeHandler(Handler handler, Logger failureLogger) {
        if (handler == null) {
            return;
        }
        try {
            // Flushing first pushes out buffered records. If flush throws, close is skipped and
            // the failure is only logged.
            handler.flush();

            handler.close();
        } catch (Throwable t) {
            // Failed closing handler.
            if (failureLogger != null) {
                warnDebug(failureLogger, "Failed closing handler " + handler, t);
            }
        }
    }

    public static LogRecord customLogRecord(
            CallerFilter callerFilter, Level level, String msg) {
        // The caller filter is ignored by the fallback helper.
        return HELPER.createRecord(callerFilter, level, msg);
    }

    /**
     * Logs a message to a logger object with the thrown object set to the actual
     * Throwable object that was passed into the method call.
     *
     * @param logger the logger to log to
     * @param level  the log level
     * @param msg    the log message
     * @param t      the exception which needs to be logged
     */
    private static void doLog(Logger logger, Level level, String msg, Throwable t) {
        LogRecord rec = HELPER.createRecord(level, msg);
        // A null throwable is accepted and leaves the record without one.
        rec.setThrown(t);
        doLog(logger, rec);
    }

    /**
     * Logs a message to a logger object.
     * 
     * @param logger
     *            the logger to log to.
     * @param level
     *            the log level.
     * @param msg
     *            the log message.
     */
    private static void doLog(Logger logger, Level level, String msg) {
        doLog(logger, HELPER.createRecord(level, msg));
    }

    private static void doLog(Logger logger, LogRecord rec) {
        // Records are built here instead of by Logger, so the logger name must be set by hand.
        // Otherwise it stays null for handlers and formatters.
        rec.setLoggerName(logger.getName());
        logger.log(rec);
    }

    abstract static class LoggingHelper {
        public abstract LogRecord createRecord(Level level, String message);
        public abstract LogRecord createRecord(CallerFilter callerFilter, Level level, String message);
    }

    private static final class DummyLoggingHelper extends LoggingHelper {
        @Override
        public LogRecord createRecord(Level level, String message) {
            // Plain records carry only level and message, and no caller filtering is applied.
            return new LogRecord(level, message);
        }

        @Override
        public LogRecord createRecord(CallerFilter callerFilter, Level level, String message) {
            return new LogRecord(level, message);
        }
    }
}
