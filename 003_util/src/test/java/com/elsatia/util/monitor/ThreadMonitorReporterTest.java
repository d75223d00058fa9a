/*
 * Tests of the singleton reporter and its monitor: statuses that threads publish must show up in
 * the thread status summary and in the enhanced thread dump, which goes to the
 * "com.elsatia.util.monitor" logger, where the test captures each record as "LEVEL message"
 * through an in-memory handler. Every test shares one reporter and one monitor, so cleanUp must
 * undo whatever a test published or attached. Stopping and restarting the reporter, and managing
 * it through JMX, are also checked.
 */
package com.elsatia.util.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.util.SystemUtil;
import com.elsatia.util.management.ManagementUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class ThreadMonitorReporterTest
{
    /**
     * Both come from static accessors, so every test method sees the same objects, and a status
     * left behind would leak into the next test.
     */
    private final ThreadMonitorReporter _reporter = ThreadMonitorReporter.getInstance();
    private final ThreadMonitor _monitor = ThreadMonitorReporter.getMonitor();
    private final List<String> _logged = new ArrayList<String>();
    private final Logger _log = Logger.getLogger("com.elsatia.util.monitor");
    private final Handler _handler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            // Level name, a space, then the raw record message; the assertions below match against
            // this exact shape.
            _logged.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    @After
    public void cleanUp()
    {
        // Runs after every test, even a failed one; clearing statuses keeps later summaries free
        // of this test's tasks.
        _monitor.clearAllStatus();
        _log.removeHandler(_handler);
        // Undoes captureLog, which turns parent handlers off.
        _log.setUseParentHandlers(true);
    }

    @Test
    public void testSummaryShowsPublishedStatuses()
    {
        // The arguments fill the placeholders, giving "Copied 5 of 12 files" in the summary.
        _monitor.publishStatus("copy", "Copied {0} of {1} files", 5, 12);
        // Published without arguments, so the braces are not treated as a pattern and "{not}"
        // appears unchanged.
        _monitor.publishStatus("plain", "it's {not} a pattern");
        String summary = _reporter.getThreadStatusSummary();
        Thread me = Thread.currentThread();
        assertTrue(summary, summary.contains("Thread: " + me.getId() + " \"" + me.getName() + "\"\n"));
        // Each status line starts with elapsed seconds to three decimals, for example "0.004s
        // [copy] Copied 5 of 12 files".
        assertTrue(summary, summary.matches("(?s).*\n\\d+\\.\\d{3}s \\[copy\\] Copied 5 of 12 files\n.*"));
        assertTrue(summary, summary.contains("s [plain] it's {not} a pattern\n"));

        _monitor.clearStatus("plain");
        // "{x}" is not a numbered placeholder, so formatting fails; the summary is expected to
        // show an error line rather than throw.
        _monitor.publishStatus("bad", "{x}", 1);
        summary = _reporter.getThreadStatusSummary();
        assertFalse(summary, summary.contains("[plain]"));
        assertTrue(summary, summary.contains("[bad] Error formatting message: {x}; error: "));

        _monitor.clearStatus("copy");
        _monitor.clearStatus("bad");
        // Once every task of this thread is cleared, the thread no longer gets a header in the
        // summary.
        assertFalse(_reporter.getThreadStatusSummary().contains("Thread: " + me.getId() + " "));
    }

    /**
     * The timeout guards against a hang; the test passes as long as 2000 summaries are built
     * without an exception while another thread keeps changing its statuses.
     */
    @Test(timeout = 30000)
    public void testSummaryWhileAThreadPublishesNewTasks() throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        Thread publisher = new Thread("publisher")
        {
            @Override
            public void run()
            {
                for (int i = 0; done.getCount() > 0; i++)
                {
                    _monitor.publishStatus("task" + (i % 50), "step {0}", i);
                    // Clearing after every 50th status keeps the task names cycling through task0
                    // to task49, so statuses are both added and removed during the reads.
                    if (i % 50 == 49)
                    {
                        _monitor.clearAllStatus();
                    }
                }
            }
        };
        publisher.start();
        try
        {
            for (int i = 0; i < 2000; i++)
            {
                _reporter.getThreadStatusSummary();
            }
        }
        finally
        {
            // Counting down in finally stops the publisher loop even when a summary call throws;
            // the join keeps that thread from outliving the test.
            done.countDown();
            publisher.join();
        }
    }

    @Test(timeout = 10000)
    public void testEnhancedThreadDumpShowsLocksAndActivities() throws Exception
    {
        final Object lock = new Object();
        final CountDownLatch published = new CountDownLatch(1);
        Thread blocked = new Thread("blocked-on-lock")
        {
            @Override
            public void run()
            {
                _monitor.publishStatus("wait", "waiting for the lock");
                published.countDown();
                synchronized (lock)
                {
                    _monitor.clearAllStatus();
                }
            }
        };
        captureLog();
        // The main thread holds the lock, so the new thread publishes its status and then blocks
        // on entering the same monitor.
        synchronized (lock)
        {
            blocked.start();
            published.await();
            // The latch only proves the status was published; it is counted down before the
            // synchronized block, so the state is polled until the thread is really BLOCKED.
            while (blocked.getState() != Thread.State.BLOCKED)
            {
                Thread.sleep(1L);
            }
            // Requested while the lock is still held, so the dump shows the thread blocked on it
            // and owned by the main thread.
            _reporter.requestEnhancedThreadDump();
        }
        blocked.join();

        String dump = String.join("\n", _logged);
        assertTrue(dump, dump.startsWith("INFO Thread Monitor Report"));
        assertTrue(dump, dump.contains("\"blocked-on-lock\" Id=" + blocked.getId() + " BLOCKED on " + lock
                + " owned by \"" + Thread.currentThread().getName() + "\""));
        assertTrue(dump, dump.contains("\t-  blocked on " + lock + "\n"));
        assertTrue(dump, dump.contains("\tACTIVITY: "));
        assertTrue(dump, dump.contains(" [wait] waiting for the lock\n"));
        // The report closes with a line giving its own run time, such as "It took 0.012s to
        // generate this report.".
        assertTrue(dump, _logged.get(_logged.size() - 1).matches("INFO It took \\d+\\.\\d{3}s to generate this report\\."));

        _logged.clear();
        // With the logger at WARNING an INFO dump would be dropped; the test expects a single
        // SEVERE line instead of the report.
        _log.setLevel(Level.WARNING);
        try
        {
            _reporter.logEnhancedThreadDump(_log, Level.INFO);
        }
        finally
        {
            // A null level makes the logger inherit its parent's level again.
            _log.setLevel(null);
        }
        assertEquals(1, _logged.size());
        assertTrue(_logged.get(0).startsWith("SEVERE Enhanced Thread Dump requested"));
    }

    @Test
    public void testEndedThreadsAreCleanedAndStopDropsStatuses() throws Exception
    {
        final CountDownLatch release = new CountDownLatch(1);
        // A latch with a count of zero lets this thread end right after publishing.
        Thread ended = publisher("ended", new CountDownLatch(0));
        Thread alive = publisher("alive", release);
        // The join makes sure the thread has ended before completed threads are removed.
        ended.join();
        try
        {
            _reporter.removeCompletedThreads();
            String summary = _reporter.getThreadStatusSummary();
            assertFalse(summary, summary.contains("[ended]"));
            assertTrue(summary, summary.contains("[alive]"));
        }
        finally
        {
            release.countDown();
        }

        _monitor.publishStatus("before", "stop");
        // After stop, earlier statuses are gone, new ones are not shown, and a second stop or a
        // dump request must throw IllegalStateException.
        _reporter.stop();
        try
        {
            _monitor.publishStatus("during", "stop");
            assertFalse(_reporter.getThreadStatusSummary().contains("Thread: "));
            assertIllegalState(() -> _reporter.stop());
            assertIllegalState(() -> _reporter.requestEnhancedThreadDump());
        }
        finally
        {
            // Restarting in finally leaves the shared reporter running for the other tests; a
            // second start must then throw.
            _reporter.start();
        }
        assertIllegalState(() -> _reporter.start());
        _monitor.publishStatus("after", "start");
        assertTrue(_reporter.getThreadStatusSummary().contains("[after] start"));
    }

    @Test
    public void testManagedThroughJmx() throws Exception
    {
        // Runs only when SystemUtil.IN_UNIT_TEST is false.
        Assume.assumeFalse(SystemUtil.IN_UNIT_TEST);
        MBeanServer server = ManagementUtil.getMBeanServer();
        // The reporter's name doubles as its JMX object name.
        ObjectName name = new ObjectName(_reporter.getName());
        assertEquals(_reporter.getName(), server.getAttribute(name, "Name"));

        captureLog();
        // The signature must name the primitive boolean type for the server to find the operation.
        server.invoke(name, "enableLoggingForThisDevelopmentEnvironment", new Object[] { true },
                new String[] { boolean.class.getName() });
        server.setAttribute(name, new Attribute("LoggingLevelForThisDevelopmentEnvironment", "WARNING"));
        try
        {
            _monitor.publishStatus("jmx", "sent {0}", "x");
        }
        finally
        {
            // Reset directly on the reporter, not through JMX, so later tests log nothing from
            // published statuses.
            _reporter.enableLoggingForThisDevelopmentEnvironment(false);
            _reporter.setLoggingLevelForThisDevelopmentEnvironment("INFO");
        }
        // With logging on at WARNING, a publish writes one record carrying the thread id, the task
        // and the formatted text.
        assertEquals("WARNING ThreadMonitorReporter: [thread: " + Thread.currentThread().getId() + " @ jmx] sent x",
                _logged.get(0));
    }

    private void captureLog()
    {
        _log.addHandler(_handler);
        // Parent handlers are turned off while capturing so the report is not also written to the
        // console.
        _log.setUseParentHandlers(false);
    }

    /**
     * Returns only after the new thread has published its status; the thread then waits on
     * release, or ends early if interrupted.
     */
    private Thread publisher(final String task, final CountDownLatch release) throws InterruptedException
    {
        final CountDownLatch published = new CountDownLatch(1);
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                _monitor.publishStatus(task, "working");
                published.countDown();
                try
                {
                    release.await();
                }
                catch (InterruptedException e)
                {
                    // ends the thread
                }
            }
        };
        t.start();
        published.await();
        return t;
    }

    /**
     * Fails unless the call throws IllegalStateException.
     */
    private static void assertIllegalState(Runnable call)
    {
        try
        {
            call.run();
            fail("expected IllegalStateException");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
