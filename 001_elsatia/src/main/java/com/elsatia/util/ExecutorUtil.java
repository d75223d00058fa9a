package com.elsatia.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for working with the java.util.concurrent package
 * 
 * <p>
 * Contains, among other things, a light-weight ScheduledExecutor implementation using
 * java.util.Timer, which is used by default on Windows platforms.
 * </p>
 */
public class ExecutorUtil
{
    /** Default length of time for timeout of thread */
    public static final long DEFAULT_THREAD_TIMEOUT = 60L;
    /** Default time units for {@link #DEFAULT_THREAD_TIMEOUT} */
    public static final TimeUnit DEFAULT_THREAD_TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * Reading this system property at class load picks the scheduler type; when it yields no
     * SchedulerType constant, the platform default applies.
     */
    private static final String SCHEDULER_TYPE_PROP = "com.elsatia.schedulerType";

    /**
     * Each constant delegates to one factory method, so the scheduler choice is made once and
     * newScheduler needs no branching.
     */
    private enum SchedulerType
    {
        TIMER {
            @Override
            public ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority)
            {
                return newTimerScheduler(poolName, daemon, priority);
            }
        },
        EXECUTOR {
            @Override
            public ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority)
            {
                return newExecutorScheduler(poolName, daemon, priority);
            }
        };

        public abstract ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority);
    };

    /**
     * Resolved once at class initialization, so setting the property later has no effect in this
     * JVM.
     */
    private static final SchedulerType SCHEDULER_TYPE = initSchedulerType();

    private ExecutorUtil() { }

    /**
     * Retrieve a reference to a specific thread (given the id).
     * @param threadId
     * @return Thread instance associated with the given threadId or {@code null} if not found
     */
    public static Thread getThread(long threadId)
    {
        // first find the root of the thread group hierarchy
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        // Climb to the root group so enumerate can see threads in every group, not only the
        // caller's.
        ThreadGroup tgp = null;
        while ((tgp = tg.getParent()) != null)
        {
            tg = tgp;
        }

        // then, looks for thread in flat array, resizing array as necessary
        Thread[] threads = new Thread[tg.activeCount() + 10];

        // enumerate silently drops threads that do not fit, and activeCount is only an estimate.
        // The +10 slack covers threads started in between; a completely filled array may be
        // truncated, so it is doubled and rescanned.
        while (true)
        {
            int found = tg.enumerate(threads);
            for (int i = 0; i < found; i++)
            {
                Thread t = threads[i];
                if (t.getId() == threadId) { return t; }
            }

            // The array was not filled, so every live thread was seen and the id belongs to no
            // live thread.
            if (found < threads.length) { return null; }

            // For example, an initial size of 25 grows to 50, then 100, until a scan leaves room
            // to spare.
            threads = new Thread[threads.length * 2];
        }
    }

    /**
     * Cleanly shut down an Executor: first using normal shutdown, then shutting down now
     * @param executor
     * @param waitTime
     * @param timeUnit
     * @see ExecutorService#shutdown()
     */
    public static void shutdownQuietly(ExecutorService executor,
                                       long waitTime,
                                       TimeUnit timeUnit)
    {
        // A null logger means nothing is logged.
        shutdown(executor, waitTime, timeUnit, null);
    }

    /**
     * Cleanly shut down an Executor: first using normal shutdown, then shutting down now. Optionally
     * logs interruption and force shutdown
     * @param executor
     * @param waitTime
     * @param timeUnit
     * @param logger
     * @see ExecutorService#shutdown()
     */
    public static void shutdown(ExecutorService executor,
                                long waitTime,
                                TimeUnit timeUnit,
                                Logger logger)
    {
        // A null executor is ignored.
        if (executor == null) { return; }

        // Stops new submissions but lets queued and running tasks finish within waitTime.
        executor.shutdown();

        boolean terminated = false;
        try
        {
            terminated = executor.awaitTermination(waitTime, timeUnit);
        }
        catch (InterruptedException e)
        {
            // Restore the interrupt flag so callers still see it. terminated stays false, so the
            // forced shutdown below still runs.
            Thread.currentThread().interrupt();
            if (logger != null)
            {
                logger.log(Level.WARNING, "Interrupted while shutting down executor", e);
            }
        }
        if (!terminated)
        {
            if (logger != null)
            {
                logger.log(Level.WARNING, "Forcing executor shutdown");
            }
            // Interrupts running tasks. The list of never-started tasks is discarded, and there is
            // no further wait.
            executor.shutdownNow();
        }
    }

    /**
     * Determine the number of tasks in an executor (both queued and executing)
     * @param executor
     * @return number of tasks in executor
     */
    public static int getTaskCount(ExecutorService executor)
    {
        // 0 here means "unknown", not "idle".
        return executor instanceof ThreadPoolExecutor ?
                getTaskCount((ThreadPoolExecutor)executor)
                : 0; // unknown
    }

    /** @see #getTaskCount(ExecutorService) */
    public static int getTaskCount(ThreadPoolExecutor executor)
    {
        // Queue size and active count are read separately, so the sum is only a snapshot.
        return executor.getQueue().size() + executor.getActiveCount();
    }

    /**
     * Creates {@link ExecutorService} that constructs a new thread per task (up to maxPoolSize) and
     * terminates idle threads (after 60 seconds). Uses {@link Executors#defaultThreadFactory()}.
     * 
     * @param maxPoolSize the maximum number of concurrent threads
     * @return a new {@code ExecutorService}
     */
    public static ExecutorService newVariableThreadPool(int maxPoolSize)
    {
        return newVariableThreadPool(maxPoolSize, Executors.defaultThreadFactory());
    }

    /**
     * Creates {@link ExecutorService} that constructs a new thread per task (up to maxPoolSize) and
     * terminates idle threads (after 60 seconds).
     * 
     * @param maxPoolSize the maximum number of concurrent threads
     * @return a new {@code ExecutorService}
     */
    public static ExecutorService newVariableThreadPool(int maxPoolSize, ThreadFactory threadFactory)
    {
        // Core size equals max size with an unbounded queue, so at most maxPoolSize threads run
        // and extra tasks wait in the queue. A maxPoolSize of 0 or less makes ThreadPoolExecutor
        // throw IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxPoolSize, maxPoolSize,
                DEFAULT_THREAD_TIMEOUT, DEFAULT_THREAD_TIMEOUT_UNIT, new LinkedBlockingQueue<Runnable>(), threadFactory);
        // All threads are core threads, so without this they would never exit. With it, threads
        // idle for 60 seconds end and the pool can shrink to zero.
        executor.allowCoreThreadTimeOut(true); // makes it expand-collapse
        return executor;
    }

    /** Wrapper for a runnable that may disappear while it is still pending execution */
    public static Runnable newWeakRunnable(final Runnable runnable)
    {
        // Only a weak reference is kept, so the caller must hold the runnable strongly for as long
        // as it should keep running.
        final WeakReference<Runnable> runRef = new WeakReference<Runnable>(runnable);

        return new Runnable() {
            @Override
            public void run()
            {
                Runnable r = runRef.get();
                // Throwing instead of returning ends a periodic schedule: the wrapping future
                // records the failure and does not run again.
                if (r == null) throw new CancellationException("Weak runnable has gone away");
                r.run();
            }
        };
    }

    /** @return new daemon ThreadFactory using a default pool name */
    public static ThreadFactory daemonThreadFactory()
    {
        // A null name makes CustomThreadFactory generate "pool-N".
        return daemonThreadFactory(null);
    }

    /** @return new daemon ThreadFactory using given pool name, unless name is null */
    public static ThreadFactory daemonThreadFactory(String poolName)
    {
        return new CustomThreadFactory(poolName, true, Thread.NORM_PRIORITY);
    }

    /** @return new ThreadFactory with given priority */
    public static ThreadFactory priorityThreadFactory(int priority)
    {
        return priorityThreadFactory(priority, null);
    }

    /** @return new ThreadFactory with given priority, using given pool name, unless name is null */
    public static ThreadFactory priorityThreadFactory(int priority, String poolName)
    {
        return new CustomThreadFactory(poolName, false, priority);
    }

    /** @return new ThreadFactory with given name, unless name is null */
    public static ThreadFactory namedPoolThreadFactory(String poolName)
    {
        return new CustomThreadFactory(poolName);
    }

    /** @return new ThreadFactory with given characteristics, unless name is null */
    public static ThreadFactory customThreadFactory(String poolName, boolean daemon, int priority)
    {
        return new CustomThreadFactory(poolName, daemon, priority);
    }

    /**
     * Creates a Callable wrapper that temporarily changes the name of the thread while delegating its
     * execution
     * @param name temporary threadname
     * @param c callable to be wrapped
     *
     * @return new callable with {@code call()} delegating to the wrapped callable
     */
    public static <T> Callable<T> namedCallable(String name, Callable<T> c)
    {
        return new NamedCallable<T>(name, c);
    }

    /**
     * Creates a Runnable  wrapper that temporarily changes the name of the thread while delegating its
     * execution
     * @param name temporary threadname
     * @param r runnable to be wrapped
     *
     * @return new runnable with {@code run()} delegating to the wrapped runnable
     */
    public static Runnable namedRunnable(String name, Runnable r)
    {
        return new NamedRunnable(name, r);
    }

    /**
     * Creates a new {@code ScheduledExecutor}
     * @param poolName name for thread factory
     * @return new scheduler
     */
    public static ScheduledExecutorService newScheduler(String poolName)
    {
        // Non-daemon threads at normal priority.
        return newScheduler(poolName, false);
    }

    /**
     * Creates a new {@code ScheduledExecutor}
     * @param poolName name for thread factory
     * @param daemon daemonize threads
     * @return new scheduler
     */
    public static ScheduledExecutorService newScheduler(String poolName, boolean daemon)
    {
        return newScheduler(poolName, daemon, Thread.NORM_PRIORITY);
    }

    /**
     * Creates a new {@code ScheduledExecutor}
     * @param poolName name for thread factory
     * @param daemon daemonize threads
     * @param priority thread priority
     * @return new scheduler
     */
    public static ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority)
    {
        // The implementation follows SCHEDULER_TYPE, which is fixed at class load.
        return SCHEDULER_TYPE.newScheduler(poolName, daemon, priority);
    }

    static ScheduledExecutorService newTimerScheduler(String poolName, boolean daemon, int priority)
    {
        // Backed by one Timer thread, so tasks run one at a time in due order.
        return new TimerScheduledExecutor(poolName, daemon, priority);
    }

    static ScheduledExecutorService newExecutorScheduler(String poolName, boolean daemon, int priority)
    {
        // A single worker thread, so a long task delays every later one.
        return Executors.newSingleThreadScheduledExecutor(customThreadFactory(poolName, daemon, priority));
    }

    ///////////////////////// internal

    private static SchedulerType initSchedulerType()
    {
        SchedulerType propType = NumberUtil.toEnum(SchedulerType.class, System.getProperty(SCHEDULER_TYPE_PROP, null), null);
        if (propType != null) { return propType; }
        // Reached when the property is unset or gives no constant. Windows gets the Timer-based
        // scheduler; other platforms get the JDK scheduled executor.
        return SystemUtil.isWindowsVariant() ? SchedulerType.TIMER : SchedulerType.EXECUTOR;
    }

    /**
     * Pushes the new name to the current thread if possible.  Returns the original name of the thread
     * @param newName new thread name
     * @return old thread name
     */
    private static String pushThreadName(String newName)
    {
        try
        {
            Thread t = Thread.currentThread();
            String oldName = t.getName();
            // A null return tells popThreadName there is nothing to restore. A null newName throws
            // NullPointerException here, because only SecurityException is caught.
            if (newName.equals(oldName)) { return null; }

            t.setName(newName);
            return oldName;
        }
        catch (SecurityException e)
        {
            // The name was not changed, so the caller must not restore one.
            return null; // change not allowed
        }
    }

    /** Pop old name of thread, if returned by pushThreadName */
    private static void popThreadName(String oldName)
    {
        // A null name means pushThreadName made no change.
        if (oldName != null)
        {
            try
            {
                Thread.currentThread().setName(oldName);
            }
            catch (SecurityException e) { } // safe to ignore, not allowed to set anyway
        }
    }

    private static final class CustomThreadFactory
            implements ThreadFactory
    {
        /**
         * Static and shared by all factories, so default names stay distinct within the JVM:
         * pool-1, pool-2, and so on.
         */
        private static final AtomicInteger _poolNumber = new AtomicInteger(1);
        private final ThreadGroup _group;
        /**
         * Counted per factory, so each pool's threads are numbered from 1.
         */
        private final AtomicInteger _threadNumber = new AtomicInteger(1);
        private final String _namePrefix;
        private final boolean _daemon;
        private final int _priority;

        private CustomThreadFactory(String poolName)
        {
            this(poolName, false, Thread.NORM_PRIORITY);
        }

        private CustomThreadFactory(String poolName, boolean daemon, int priority)
        {
            SecurityManager s = System.getSecurityManager();
            // The group is captured when the factory is built, not when a thread is created.
            _group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            // For example, "jobs" gives "jobs-thread-1", "jobs-thread-2"; null gives a name like
            // "pool-3-thread-1". A pool number is used up only when poolName is null.
            _namePrefix = (poolName != null ? poolName : getDefaultPoolName()) + "-thread-";
            _daemon = daemon;
            _priority = priority;
        }

        private static String getDefaultPoolName()
        {
            return "pool-" + _poolNumber.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r)
        {
            // A stack size of 0 tells Thread to ignore the parameter and use the JVM default.
            Thread t = new Thread(_group, r,
                    _namePrefix + _threadNumber.getAndIncrement(),
                    0);
            // A new thread inherits daemon status and priority from the creating thread, so both
            // are set explicitly. setPriority is capped at the group's maximum.
            if (t.isDaemon() != _daemon) t.setDaemon(_daemon);
            if (t.getPriority() != _priority) t.setPriority(_priority);
            return t;
        }
    }

    private static final class NamedCallable<T>
            implements Callable<T>
    {
        private String _name;
        private Callable<T> _delegate;

        private NamedCallable(String name, Callable<T> delegate)
        {
            _name = name;
            _delegate = delegate;
        }

        @Override
        public T call()
                throws Exception
        {
            // Pushed before the try, so pop runs only after a completed push; finally restores the
            // name even when the delegate throws.
            String oldName = pushThreadName(_name);
            try
            {
                return _delegate.call();
            }
            finally
            {
                popThreadName(oldName);
            }
        }
    }
    private static final class NamedRunnable
            implements Runnable
    {
        private String _name;
        private Runnable _delegate;

        private NamedRunnable(String name, Runnable delegate)
        {
            _name = name;
            _delegate = delegate;
        }

        @Override
        public void run()
        {
            // Same push/pop pairing as NamedCallable.
            String oldName = pushThreadName(_name);
            try
            {
                _delegate.run();
            }
            finally
            {
                popThreadName(oldName);
            }
        }
    }

    /**
     * Moves only forward: RUNNING, then STOPPING once shutdown queues the stop task, then STOPPED
     * once the timer is cancelled.
     */
    private enum TimerStatus
    {
        RUNNING, STOPPING, STOPPED
    }

    // ScheduledExecutorService backed by java.util.Timer, the default scheduler on Windows. Only part of the
    // interface is really supported: delays and ordering of the returned futures are not available.
    private final static class TimerScheduledExecutor
            extends AbstractExecutorService
            implements ScheduledExecutorService
    {
        private final Timer _timer;
        private TimerStatus _status = TimerStatus.RUNNING;

        private TimerScheduledExecutor(String poolName, boolean daemon, int priority)
        {
            // One Timer thread runs every task, so a long task delays every later one.
            _timer = (poolName != null) ? new Timer(poolName, daemon) : new Timer(daemon);

            if (priority != Thread.NORM_PRIORITY)
            {
                // use a scheduler task to set the priority since priority can't be set via the constructor on Timer
                _timer.schedule(new PriorityTask(priority), 0l);
            }
        }

        private void shutdownTimer()
        {
            // Runs on the timer thread from within a task, so that task is the last one the timer
            // executes. Later schedule calls get IllegalStateException from Timer.
            _timer.cancel();
            synchronized (this)
            {
                _status = TimerStatus.STOPPED;
                // Wakes threads blocked in awaitTermination.
                notifyAll();
            }
        }

        @Override
        public synchronized void shutdown()
        {
            // Only the first call queues the stop task; later calls do nothing.
            if (_status == TimerStatus.RUNNING)
            {
                // The stop is queued with zero delay instead of cancelling at once, so tasks
                // already due run first. Tasks due later and periodic tasks are dropped when the
                // timer is cancelled.
                _timer.schedule(new TimerTask(){
                    @Override
                    public void run()
                    {
                        shutdownTimer();
                    }
                }, 0l);
                _status = TimerStatus.STOPPING;
            }
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit)
                throws InterruptedException
        {
            // Milliseconds from here on; for example, 2 seconds becomes 2000.
            timeout = unit.toMillis(timeout);

            boolean terminated = false;
            long now = System.currentTimeMillis();

            synchronized (this)
            {
                terminated = isTerminated();
                // Loops to handle early wakeups. The remaining time is cut by the measured elapsed
                // time: 2000 ms with a wakeup after 1500 ms leaves 500. A zero or negative timeout
                // returns the current state without waiting, which also keeps wait(0) from waiting
                // forever.
                while (!terminated && timeout > 0l)
                {
                    wait(timeout);
                    terminated = isTerminated();
                    long start = now;
                    now = System.currentTimeMillis();
                    timeout -= (now - start);
                }
            }
            return terminated;
        }

        @Override
        public synchronized boolean isShutdown()
        {
            return _status != TimerStatus.RUNNING;
        }

        @Override
        public synchronized boolean isTerminated()
        {
            return _status == TimerStatus.STOPPED;
        }

        @Override
        public List<Runnable> shutdownNow()
        {
            // Same as shutdown: running tasks are not interrupted, pending ones are not drained,
            // and the list is always empty.
            shutdown();
            return Collections.<Runnable>emptyList();
        }

        /**
         * submit/invoke build their futures here and pass them to execute, so schedule can
         * recognise and reuse them.
         */
        @Override
        protected <T> TimerScheduledFuture<T> newTaskFor(Runnable runnable, T value)
        {
            return new TimerScheduledFuture<T>(runnable, value);
        }

        @Override
        protected <T> TimerScheduledFuture<T> newTaskFor(Callable<T> callable)
        {
            return new TimerScheduledFuture<T>(callable);
        }

        @Override
        public void execute(Runnable runnable)
        {
            schedule(runnable, 0l, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit)
        {
            // Reusing a future built by newTaskFor means the caller of submit holds the same
            // future that the timer runs.
            TimerScheduledFuture<?> task = runnable instanceof TimerScheduledFuture
                ? (TimerScheduledFuture<?>)runnable : newTaskFor(runnable, null);
            // The delay is truncated to milliseconds; a negative delay makes Timer throw
            // IllegalArgumentException.
            _timer.schedule(new TimerScheduledTask(task), unit.toMillis(delay));
            return task;
        }

        @Override
        public <T> ScheduledFuture<T> schedule(Callable<T> callable, long delay, TimeUnit unit)
        {
            TimerScheduledFuture<T> task = newTaskFor(callable);
            _timer.schedule(new TimerScheduledTask(task), unit.toMillis(delay));
            return task;
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit)
        {
            TimerScheduledFuture<?> task = new TimerRepeatableScheduledFuture(runnable);
            // Timer.schedule with a period measures each delay from the actual last run, which
            // gives fixed-delay semantics. A delay under 1 ms, such as 500 microseconds, becomes 0
            // and Timer rejects it.
            _timer.schedule(new TimerScheduledTask(task), unit.toMillis(initialDelay), unit.toMillis(delay));
            return task;
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit)
        {
            TimerScheduledFuture<?> task = new TimerRepeatableScheduledFuture(runnable);
            // Timer.scheduleAtFixedRate runs late executions back to back to catch up, which gives
            // fixed-rate semantics.
            _timer.scheduleAtFixedRate(new TimerScheduledTask(task), unit.toMillis(initialDelay),
                    unit.toMillis(period));
            return task;
        }
    }

    private final static class TimerScheduledTask
        extends TimerTask
    {
        private final TimerScheduledFuture<?> _runnable;

        private TimerScheduledTask(TimerScheduledFuture<?> runnable)
        {
            _runnable = runnable;
            // Back-link so cancelling the future also cancels the TimerTask.
            _runnable.setTask(this);
        }

        @Override
        public void run()
        {
            try
            {
                _runnable.run();
            }
            finally
            {
                // One-shot futures are done after one run. Repeatable ones are done only after
                // cancellation or an exception, and then the timer task is cancelled so it stops
                // recurring.
                if (_runnable.isDone())
                {
                    cancel();
                }
            }
        }
    }

    private static class TimerScheduledFuture<V>
            extends FutureTask<V>
            implements ScheduledFuture<V>
    {
        private TimerScheduledTask _task;

        private TimerScheduledFuture(Callable<V> callable)
        {
            super(callable);
        }

        private TimerScheduledFuture(Runnable runnable, V result)
        {
            super(runnable, result);
        }

        void setTask(TimerScheduledTask task)
        {
            _task = task;
        }

        @Override
        public boolean cancel(boolean mayInterrupt)
        {
            // _task is null only if the future was never handed to the timer.
            boolean result = super.cancel(mayInterrupt);
            if (_task != null)
            {
                _task.cancel();
            }
            return result;
        }

        @Override
        public long getDelay(TimeUnit unit)
        {
            // These futures cannot be sorted or queued by delay; both methods always throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(Delayed d)
        {
            throw new UnsupportedOperationException();
        }
    }

    private static final class TimerRepeatableScheduledFuture
            extends TimerScheduledFuture<Object>
    {
        private TimerRepeatableScheduledFuture(Runnable runnable)
        {
            super(runnable, null);
        }

        @Override
        public void run()
        {
            // runAndReset leaves the future not done after a normal run so it can run again. get()
            // therefore returns only after cancellation or failure.
            runAndReset();
        }
    }

    private static final class PriorityTask
            extends TimerTask
    {
        private final int _priority;

        private PriorityTask(int priority)
        {
            _priority = priority;
        }

        @Override
        public void run()
        {
            // Runs on the timer thread, so the new priority applies to every later task on this
            // timer.
            Thread.currentThread().setPriority(_priority);
        }
    }

}
