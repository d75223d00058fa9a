package com.elsatia.util.monitor;

import com.elsatia.util.ExecutorUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.SystemUtil;
import com.elsatia.util.management.ManagementUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.monitor.management.ThreadMonitorReporterMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ThreadMonitorReporter} tracks {@link ThreadMonitor#publishStatus(String, String) published thread statuses},
 * providing reports on those statuses and periodically removing entries of threads that are no longer alive.
 */
public class ThreadMonitorReporter implements Service, ThreadMonitor, ThreadMonitorReporterMXBean {
    /** singleton instance */
    private static final ThreadMonitorReporter instance = new ThreadMonitorReporter();

    /** logger */
    private static final Logger LOG = LogUtil.getLogger(ThreadMonitorReporter.class);

    /** the current process id */
    private static final String PID = ManagementFactory.getRuntimeMXBean().getName();

    /** Number of milliseconds in a second. */
    private static final long ONE_SECOND = 1000L;

    /** how often to run the Thread cleaner */
    private static final long CLEANING_INTERVAL_MINUTES = 10;

    /**
     * The value follows the JMX ObjectName "domain:key=value" form and serves both as the service
     * name and as the key for management registration.
     */
    private static final String SERVICE_NAME = "com.elsatia.util:type=ThreadMonitorReporter";

    /** initial size for the map thread's status map */
    private static final int INITIAL_STATUS_MAP_SIZE = 3;
    
    /**
     * Captures the thread status for each thread. The inner map must be thread-safe.
     * Inner and outer maps keep the status of each thread separated; only the owning thread updates the
     * statuses for that thread.
     */
    private final Map<Long, Map<String, ThreadStatus>> _threads = new ConcurrentHashMap<Long, Map<String, ThreadStatus>>();
    
    /** <code>true</code> to enter a quiescent mode whereby statuses are no longer stored */
    private volatile boolean _paused;

    private volatile boolean _verboseMode;
    /**
     * When verbose mode is on, every publish is also logged at this level.
     */
    private volatile Level _verboseModeLevel = Level.INFO;

    /** maintains the thread cleaner implementation */
    private final ScheduledExecutorService _cleaner = ExecutorUtil.newScheduler(ThreadMonitorCleaner.class.getSimpleName(), true, Thread.MIN_PRIORITY);                                       

    /** the scheduled cleaner task, or <code>null</code> if not scheduled */
    private ScheduledFuture<?> _cleanerFuture;

    

    static {
		// This block follows the field initializers, so getInstance() already returns the
		// constructed singleton here.
		if ( !SystemUtil.IN_UNIT_TEST ) {
			// register as an MBean, just once
			ManagementUtil.registerService(SERVICE_NAME, getInstance());
		}
	}
    
    /** hide the constructor */
    private ThreadMonitorReporter()
    {
        // The constructor leaves _paused false and schedules the cleaner, so calling start() on a
        // new instance throws until stop() has run.
        initializeCleaner();
    }

    /**
     * Returns the single {@link ThreadMonitorReporter} instance.
     * 
     * @return a non-null {@link ThreadMonitorReporter}
     */
	public static ThreadMonitorReporter getInstance() {
		return instance;
	}
    
    @Override
    public String getName() {
    	return SERVICE_NAME;
    }
    
    @Override
    public void start() {
    	if (!_paused ) {
    		throw new IllegalStateException("Service already running");
    	}
    	_paused = false;
    	initializeCleaner();
    }
    
    @Override
    public synchronized void stop() {
    	if ( _paused ) {
    		throw new IllegalStateException("Service already stopped");
    	}
    	_paused = true;
    	
        // clear everything
        _threads.clear();

        // cancel the scheduled clean up
        if (_cleanerFuture != null) {
            // Passing true interrupts a cleaning pass that is already running. Clearing the field
            // lets initializeCleaner schedule a new task on the next start().
            _cleanerFuture.cancel(true);
            _cleanerFuture = null;
        }
    }
    
    /**
     * Logs an enhanced thread dump to this class's logger at {@link Level#INFO}.
     */
    @Override
    public void requestEnhancedThreadDump()
    {
        if (_paused)
        {
            throw new IllegalStateException("Service is not running");
        }
        logEnhancedThreadDump(LOG, Level.INFO);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableLoggingForThisDevelopmentEnvironment(boolean enabled)
    {
        _verboseMode = enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoggingLevelForThisDevelopmentEnvironment(String level)
    {
        // Level.parse accepts a level name such as "FINE" or an integer string; any other value
        // throws, and the current level is kept.
        _verboseModeLevel = Level.parse(level);
    }

    public static ThreadMonitor getMonitor()
    {
        return getInstance();
    }

    /**
     * Publishes a static status message for the current thread under the specified task.
     *
     * @param task
     *            The (non-<code>null</code>/non-empty) task name with which the status should be associated.
     *
     * @param status
     *            The (non-<code>null</code>/non-empty) status. Parameters should be specified using the same format as
     *            {@link String#format(String, Object...)} and {@link java.text.MessageFormat}, using <code>{n}</code> (where
     *            <code>n</code> is a zero-based integer indicating the nth parameter. e.g., <code>{0}</code> represents
     *            the first parameter). Parameters passed in for this method are used directly, with no formatting
     *            applied, since the status is an immutable constant.
     */
    @Override
    public void publishStatus(String task, String status)
    {
    	// An empty parameter array makes ThreadStatus return the message as given, without
    	// MessageFormat quoting or substitution.
    	publishStatus(task, status, new Object[0]);
    }
    
    @Override
    public void publishStatus(String task, String statusMessage, Object... parameters) {
    	// While paused, statuses are silently dropped rather than stored.
    	if ( _paused ) {
    		return;
    	}
		long threadId = Thread.currentThread().getId();
		// Only the owning thread creates its own entry, so this get-then-put does not race with
		// other publishers. The wrapper is synchronized because reports and the cleaner read the
		// map from other threads.
		Map<String, ThreadStatus> states = _threads.get(threadId);
		if ( states == null ) {
			// Insertion order lists tasks in the order they were first published; publishing the
			// same task again replaces its status but keeps its position.
			states = Collections.synchronizedMap(new LinkedHashMap<String, ThreadStatus>(INITIAL_STATUS_MAP_SIZE));
			_threads.put(threadId, states);
		}
        // Report times are measured from this timestamp, so publishing the same task again resets
        // its elapsed time.
        ThreadStatus status = new ThreadStatus(new Date(), threadId, statusMessage, parameters);
        states.put(task, status);
        if (_verboseMode && LOG.isLoggable(_verboseModeLevel))
        {
            // getStatus formats the message now, in addition to the later formatting at report
            // time.
            LOG.log(_verboseModeLevel, "ThreadMonitorReporter: [thread: " + threadId + " @ " + task + "] " + status.getStatus());
        }
    }
    
    @Override
    public void clearAllStatus() {
		// Monitoring failures are logged at FINE and swallowed, so they never reach the monitored
		// code.
		try {
			_threads.remove(Thread.currentThread().getId());
		} catch (Exception e) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "Error clearing all status", e);
			}
		}
    }

    /**
     * Clears the status message, if any, for the specified task in the current thread.
     *
     * @param task
     *            The (non-<code>null</code>/non-empty) task name to clear.
     */
    @Override
    public void clearStatus(String task)
    {
        try
        {
            long threadId = Thread.currentThread().getId();
            Map<String, ThreadStatus> states = _threads.get(threadId);
            if (states == null)
            {
                return;
            }
            states.remove(task);
            // A thread with no tasks left is removed completely, so reports do not list it with an
            // empty task list.
            if (states.isEmpty())
            {
                _threads.remove(threadId);
            }
        } catch (Exception e)
        {
            if (LOG.isLoggable(Level.FINE))
            {
                LOG.log(Level.FINE, "Error clearing status for task: " + task, e);
            }
        }

    }

    /**
     * Prepares the preamble of the summary using a {@link StringBuilder}.
     *
     * @return StringBuilder containing the preamble
     */
    private static StringBuilder prepSummary()
    {
        // SimpleDateFormat is not thread-safe, so each report creates its own instance.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();

        StringBuilder buf = new StringBuilder();
        buf.append("Thread Monitor Report\n\n=========\nJVM Stats\n=========\n\nPID: ");
        buf.append(PID);
        buf.append("\nLocal Time: ");
        buf.append(dateFormat.format(new Date()));
        buf.append("\nHeap Memory: ");
        buf.append(memory.getHeapMemoryUsage());
        buf.append("\nNon-Heap Memory: ");
        buf.append(memory.getNonHeapMemoryUsage());
        buf.append("\n\n=======\nThreads\n=======\n\n");
        return buf;
    }

    /**
     * Renders a summary of thread status, e.g. the status for all threads for which statuses are being maintained. Each
     * thread status rendered by this report will show the thread id and name followed by each task status, e.g.<br/>
     * <code>Thread: 9 "TestWriter"<br/>&nbsp;&nbsp;&nbsp;&nbsp;{thread status for task 1}<br/>&nbsp;&nbsp;&nbsp;&nbsp;{thread status for task 2}</code>
     *
     * @return A non-<code>null</code> report.
     */
    public String getThreadStatusSummary()
    {
        StringBuilder buf = prepSummary();
        for (Map.Entry<Long, Map<String, ThreadStatus>> threadEntry : _threads.entrySet())
        {
            long threadId = threadEntry.getKey();
            Map<String, ThreadStatus> states = threadEntry.getValue();
            buf.append("Thread: ");
            buf.append(threadId);

            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // The result is null when the thread has ended, and the name is then left out.
            ThreadInfo info = bean.getThreadInfo(threadId);
            if (info != null)
            {
                buf.append(" \"").append(info.getThreadName()).append("\"");
            }

            // A single status stays on the thread's line after "; ", while several start on the
            // next line.
            if (states.size() > 1)
            {
                buf.append("\n");
            } else
            {
                buf.append("; ");
            }

            // The owning thread may publish meanwhile, so the map is iterated under its own lock.
            synchronized (states)
            {
                for (Map.Entry<String, ThreadStatus> stateEntry : states.entrySet())
                {
                    String task = stateEntry.getKey();
                    ThreadStatus state = stateEntry.getValue();
                    // A status published 2500 ms ago is shown as 2.500s.
                    appendElapsedTime(buf, System.currentTimeMillis() - state.getTimestamp().getTime());
                    buf.append(" [").append(task).append("] ").append(state.getStatus()).append("\n");
                }
            }
        }

        return buf.toString();
    }

    /**
     * Logs a thread dump of all live threads, each followed by the task statuses published for that thread, preceded
     * by a JVM summary and followed by the time it took to generate the report.
     *
     * @param log
     *            The (non-<code>null</code>) logger.
     * @param level
     *            The (non-<code>null</code>) level.
     */
    public void logEnhancedThreadDump(Logger log, Level level)
    {
        // The check happens before the report is built, so an unloggable dump costs only one
        // SEVERE message.
        if (!log.isLoggable(level))
        {
            log.severe("Enhanced Thread Dump requested to be logged in logger: " + log + " at level: " + level
                    + " but that logger is not configured to log at that level.");
            return;
        }

        long start = System.currentTimeMillis();
        StringBuilder buf = prepSummary();

        log.log(level, buf.toString());

        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        for (long threadId : bean.getAllThreadIds())
        {
            // Integer.MAX_VALUE requests the full stack depth.
            ThreadInfo threadInfo = bean.getThreadInfo(threadId, Integer.MAX_VALUE);
            // the thread may have ended since the ids were collected
            if (threadInfo == null)
            {
                continue;
            }
            // The buffer is reused, and each thread is logged as a separate record.
            buf.setLength(0);
            ThreadMonitorThreadInfo.threadInfoToString(buf, threadInfo);
            Map<String, ThreadStatus> states = _threads.get(threadInfo.getThreadId());
            if (states != null)
            {
                synchronized (states)
                {
                    for (Map.Entry<String, ThreadStatus> stateEntry : states.entrySet())
                    {
                        String task = stateEntry.getKey();
                        ThreadStatus state = stateEntry.getValue();
                        buf.append("\tACTIVITY: ");
                        appendElapsedTime(buf, System.currentTimeMillis() - state.getTimestamp().getTime());
                        buf.append(" [").append(task).append("] ").append(state.getStatus()).append("\n");
                    }
                }
                buf.append("\n");
            }

            log.log(level, buf.toString());
        }

        buf.setLength(0);
        buf.append("It took ");
        appendElapsedTime(buf, System.currentTimeMillis() - start);
        buf.append(" to generate this report.");
        log.log(level, buf.toString());
    }

    /**
     * Appends the specified elapsed milliseconds to the StringBuilder in the form <code>{seconds}.{milliseconds}s</code>,
     * e.g. 1.023s.
     *
     * @param buf
     *            The (non-<code>null</code>) StringBuilder to append the time string to.
     *
     * @param elapsedMs
     *            The non-negative integer representing millisecond duration.
     */
    static void appendElapsedTime(StringBuilder buf, long elapsedMs) {
        // elapsedMs must be non-negative. For example, 1023 ms gives "1.023s" and 5 ms gives
        // "0.005s".
        buf.append(String.format("%d.%03ds", elapsedMs / ONE_SECOND, elapsedMs % ONE_SECOND));
    }

    /**
     * Removes state from threads that are no longer alive.
     */
    void removeCompletedThreads()
    {
        try
        {
            // Status keys are copied, and every id still reported as live is removed from the
            // copy; whatever remains belongs to threads that have ended.
            Set<Long> threadsToCleanUp = new HashSet<Long>(_threads.keySet());
            // The cleaner records its own status so a dump taken during cleanup shows it. The
            // count is taken before that entry is added, and the finally block removes it again.
            publishStatus("ThreadMonitorCleaner", "Inspecting " + threadsToCleanUp.size() + " threads for cleanup");
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            for (long activeThreadId : bean.getAllThreadIds())
            {
                threadsToCleanUp.remove(activeThreadId);
            }

            _threads.keySet().removeAll(threadsToCleanUp);
        } finally
        {
            clearAllStatus();
        }
    }

    /**
     * Initializes the thread cleaner by scheduling the task.
     */
    synchronized private void initializeCleaner()
    {
        // The null check prevents a second schedule; the method shares this object's monitor with
        // stop(), which clears the field.
        if (_cleanerFuture == null)
        {
            // The first pass runs ten minutes after scheduling, and later passes run every ten
            // minutes after that.
            _cleanerFuture = _cleaner.scheduleAtFixedRate(new ThreadMonitorCleaner(), CLEANING_INTERVAL_MINUTES, CLEANING_INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
    }

    /**
     * Periodic task that removes the statuses of threads that are no longer alive.
     */
	private class ThreadMonitorCleaner implements Runnable {
        @Override
        public void run()
        {
            removeCompletedThreads();
        }
    }
}
