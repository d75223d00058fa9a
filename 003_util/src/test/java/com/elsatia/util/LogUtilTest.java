/*
 * Verifies LogUtil's formatting, call-site reporting, level handling and handler closing against
 * one named logger. The logger's only handler turns each published record into a line:
 * "class.method logger level message", plus " thrown=..." when an exception is attached. setUp
 * detaches the logger from its parent handlers so that output stays local. tearDown closes the
 * handlers and clears the level, because Logger.getLogger returns the same instance for this name
 * in every test. Expected lines start with HERE, so a mismatch shows that the wrong source frame
 * was reported.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs with stubs/jdk patched into jdk.unsupported and java.util.logging opened (see the module's
 * test.argLine), so LogUtil uses SunLoggingHelper and reports the real call site.
 */
public class LogUtilTest {

    /** Formats each record on publish, the way a console or file handler would. */
    private static class RecordingHandler extends Handler {
        final List<String> lines = new ArrayList<String>();
        boolean closed;

        @Override
        public void publish(LogRecord r) {
            // The thrown message appears only when the record carries an exception, which lets a
            // test tell an attached exception from one that was merged into the message text.
            lines.add(r.getSourceClassName() + "." + r.getSourceMethodName() + " " + r.getLoggerName() + " "
                    + r.getLevel() + " " + r.getMessage() + (r.getThrown() != null ? " thrown=" + r.getThrown().getMessage() : ""));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** Logs records handed to it; the caller filter below names it as a logging class. */
    private static class Wrapper {
        static void log(Logger logger, LogRecord rec) {
            // This extra frame is what the custom caller filter must skip.
            logger.log(rec);
        }
    }

    private static final String HERE = LogUtilTest.class.getName() + ".";
    private final Logger logger = Logger.getLogger("com.elsatia.test.logutil");
    private final RecordingHandler handler = new RecordingHandler();

    @Before
    public void setUp() {
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        logger.setLevel(Level.INFO);
    }

    @After
    public void tearDown() {
        LogUtil.closeHandlersQuietly(logger);
        // A null level makes the logger inherit its parent's level again.
        logger.setLevel(null);
    }

    private void logFromHelper() {
        // The source method reported must be logFromHelper, not a LogUtil frame.
        LogUtil.severe(logger, new IllegalStateException("boom"), "failed %d times", 3);
    }

    @Test
    public void testReportsTheRealCallSite() {
        LogUtil.info(logger, "hello %s", "world");
        logFromHelper();
        assertEquals(HERE + "testReportsTheRealCallSite com.elsatia.test.logutil INFO hello world", handler.lines.get(0));
        assertEquals(HERE + "logFromHelper com.elsatia.test.logutil SEVERE failed 3 times thrown=boom", handler.lines.get(1));
        // A logger obtained for a class is named after its package.
        assertEquals("com.elsatia.util", LogUtil.getLogger(LogUtil.class).getName());
    }

    @Test
    public void testDebugLoggingAttachesTheStackTraceOnlyAtFine() {
        Exception e = new java.io.IOException("closed");
        // At INFO the exception is appended to the message as text and no exception is attached.
        LogUtil.warnDebug(logger, "read failed", e);
        logger.setLevel(Level.FINE);
        // At FINE the same call attaches the exception instead.
        LogUtil.warnDebug(logger, "read failed", e);
        LogUtil.fine(logger, "at %s", "fine");
        logger.setLevel(Level.WARNING);
        // Dropped because INFO is below the WARNING level now set, which is why only four lines
        // are expected.
        LogUtil.infoDebug(logger, "dropped", e);
        LogUtil.warning(logger, e, "warn %s", "x");
        assertEquals(HERE + "testDebugLoggingAttachesTheStackTraceOnlyAtFine com.elsatia.test.logutil WARNING read failed: java.io.IOException: closed", handler.lines.get(0));
        assertTrue(handler.lines.get(1).endsWith("WARNING read failed thrown=closed"));
        assertTrue(handler.lines.get(2).endsWith("FINE at fine"));
        assertTrue(handler.lines.get(3).endsWith("WARNING warn x thrown=closed"));
        assertEquals(4, handler.lines.size());
    }

    @Test
    public void testCustomRecordSkipsTheFilteredFrames() {
        LogRecord rec = LogUtil.customLogRecord(new LogUtil.CallerFilter() {
            @Override
            public boolean isLogClass(String classname) {
                return classname.equals(Wrapper.class.getName());
            }
        }, Level.INFO, "custom");
        Wrapper.log(logger, rec);
        // The Wrapper frame is skipped, so the test class is reported; the source method comes out
        // as null.
        assertEquals(HERE + "testCustomRecordSkipsTheFilteredFrames null INFO custom", handler.lines.get(0));
    }

    @Test
    public void testLevelsAndHandlers() {
        // Returns the logger together with its previous level, so the level can be restored later.
        Map.Entry<Logger, Level> pushed = LogUtil.pushLevel(logger.getName(), Level.OFF);
        LogUtil.info(logger, "hidden");
        // Restores INFO; popping null does nothing.
        LogUtil.popLevel(pushed);
        LogUtil.popLevel(null);
        assertEquals(Level.INFO, logger.getLevel());
        // setLevel returns the level it replaced; clearing to null reports INFO, and setting INFO
        // again then reports null.
        assertEquals(Level.INFO, LogUtil.setLevel(logger.getName(), null));
        assertNull(LogUtil.setLevel(logger.getName(), Level.INFO));
        // Nothing was published, because the level was OFF while "hidden" was logged.
        assertTrue(handler.lines.isEmpty());

        Handler failing = new RecordingHandler() {
            @Override
            public void flush() {
                throw new IllegalStateException("flush failed");
            }
        };
        logger.addHandler(failing);
        Logger failures = Logger.getLogger("com.elsatia.test.logutil.failures");
        failures.setUseParentHandlers(false);
        RecordingHandler failureHandler = new RecordingHandler();
        failures.addHandler(failureHandler);
        // Every handler is removed even though one fails in flush, and the failure is reported
        // through the failures logger.
        LogUtil.closeHandlers(logger, failures);
        assertEquals(0, logger.getHandlers().length);
        assertTrue(handler.closed);
        assertTrue(failureHandler.lines.get(0).contains("Failed closing handler"));
        LogUtil.closeHandlersQuietly(failures);
    }
}
