/*
 * Static helpers that build, wrap, schedule and stop threads and executors. Thread factories name
 * threads from a pool prefix and a counter. Wrappers rename the current thread or swap its context
 * class loader around one delegate call and restore it in a finally block. newScheduler picks,
 * once at class load, between a single-thread scheduled executor from Executors and a Timer-backed
 * ScheduledExecutorService. VariableTask reschedules itself with whatever delay its command
 * returns. shutdown and cancel first ask for a stop, wait a bounded time, then force or give up.
 */
package com.elsatia.util;

import com.elsatia.util.concurrent.Cancellable;
import com.elsatia.util.concurrent.VariableRunnable;

import java.lang.ref.WeakReference;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutorUtil {
	/**
	 * Keep-alive for newVariableThreadPool; because core threads may time out too, an idle pool
	 * shrinks to zero threads after 60 seconds.
	 */
	public static final long DEFAULT_THREAD_TIMEOUT = 60;
	public static final TimeUnit DEFAULT_THREAD_TIMEOUT_UNIT = TimeUnit.SECONDS;

	// Accepts TIMER or EXECUTOR from SchedulerType. By default TIMER is used on Windows and EXECUTOR on all other
	// platforms.
	private final static String SCHEDULER_TYPE_PROP = "com.elsatia.schedulerType";

	/**
	 * Each constant delegates to the matching package-private factory method; the choice is fixed
	 * once in SCHEDULER_TYPE.
	 */
	private enum SchedulerType {
		TIMER {
			@Override
			public ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority) {
				return newTimerScheduler(poolName, daemon, priority);
			}
		},
		EXECUTOR {
			@Override
			public ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority) {
				return newExecutorScheduler(poolName, daemon, priority);
			}
		};
		public abstract ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority);
	}

	/**
	 * Resolved during class initialization, so setting the property after ExecutorUtil is loaded
	 * has no effect on newScheduler.
	 */
	private final static SchedulerType SCHEDULER_TYPE = initSchedulerType();

	private ExecutorUtil() {
		// private!
	}

	/**
	 * Returns the Thread associated with a particular ID. This is not a generally recommended method for production
	 * code and is provided for debugging / introspection purposes only.
	 * 
	 * @param threadId
	 *            ID of a thread in the system. No thread with this ID may exist
	 * @return the thread. Null if not found
	 */
	public static Thread getThread(long threadId) {
		// get the root thread group
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		// Climbs to the root group so that enumerate sees every live thread, not just the caller's
		// subtree.
		ThreadGroup tgp = null;
		while ((tgp = tg.getParent()) != null) {
			tg = tgp;
		}
		// allocate the enumeration array
		Thread[] threads = new Thread[tg.activeCount() + 10];
		// activeCount is only an estimate, so an array filled exactly may have dropped threads;
		// the loop then retries with double the size, e.g. 40 active gives 50 slots, and 50 found
		// retries with 100.
		for (;;) {
			int found = tg.enumerate(threads);
			for (int i = 0; i < found; i++) {
				Thread t = threads[i];
				if (t.getId() == threadId) {
					return t;
				}
			}
			// if we didn't fill the array, we must have found everything we could
			if (found < threads.length) {
				return null;
			}
			// otherwise, there could be more active threads, so try again with a bigger array
			threads = new Thread[threads.length * 2];
		}
	}

	/**
	 * Same as shutdown with no logger, so neither the interrupt nor the forced shutdown is logged.
	 */
	public static void shutdownQuietly(ExecutorService executor, long waitTime, TimeUnit timeUnit) {
		shutdown(executor, waitTime, timeUnit, null);
	}

	/**
	 * Stops new submissions, waits up to waitTime for running and queued tasks, then calls
	 * shutdownNow if the executor has not terminated; a null executor is ignored.
	 */
	public static void shutdown(ExecutorService executor, long waitTime, TimeUnit timeUnit,
			Logger logger) {
		if (executor == null) {
			return;
		}
		executor.shutdown();
		boolean terminated = false;
		try {
			terminated = executor.awaitTermination(waitTime, timeUnit);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; terminated stays false, so an interrupted wait still
			// falls through to shutdownNow.
			Thread.currentThread().interrupt();
			if (logger != null) {
				LogUtil.warnDebug(logger, "Interrupted while shutting down executor", e);
			}
		}
		if (!terminated) {
			if (logger != null) {
				logger.log(Level.WARNING, "Forcing executor shutdown");
			}
			executor.shutdownNow();
		}
	}

	/**
	 * Same as cancel with no logger, so every failure while waiting is silent.
	 */
	public static <C extends Cancellable & Future<?>> void cancelQuietly(C cancellable, String reason,
			long waitTime, TimeUnit timeUnit) {
		cancel(cancellable, reason, waitTime, timeUnit, null);
	}

	/**
	 * Cancels with interruption, then waits up to waitTime for the task to finish, discarding its
	 * result. Every Throwable from get is swallowed; it is logged only when a logger is given and
	 * ObjectUtil.wasInterrupted reports false for it.
	 */
	public static <C extends Cancellable & Future<?>> void cancel(C cancellable, String reason, long waitTime,
			TimeUnit timeUnit, Logger logger) {
		if (cancellable == null) {
			return;
		}
		// Try to cancel the task if it hasn't started, and interrupt it if it has
		cancellable.cancel(true, reason);
		// Wait for the task to complete
		try {
			cancellable.get(waitTime, timeUnit);
		} catch (InterruptedException e) {
			// Re-asserts the caller's interrupt status, because catching InterruptedException
			// clears it.
			Thread.currentThread().interrupt();
			if (logger != null) {
				LogUtil.warnDebug(logger, "Interrupted while cancelling task", e);
			}
		} catch (Throwable t) {
			if ((logger != null) && !ObjectUtil.wasInterrupted(t)) {
				LogUtil.warnDebug(logger, "Failed waiting for task to complete", t);
			}
		}
	}

	/**
	 * Any executor that isn't a ThreadPoolExecutor, null included, yields 0.
	 */
	public static int getTaskCount(ExecutorService executor) {
		return (executor instanceof ThreadPoolExecutor) ? getTaskCount((ThreadPoolExecutor) executor) : 0;
	}

	/**
	 * Waiting tasks plus threads now running one; a snapshot that can change while it is read.
	 */
	public static int getTaskCount(ThreadPoolExecutor executor) {
		return executor.getQueue().size() + executor.getActiveCount();
	}

	public static ExecutorService newVariableThreadPool(int maxPoolSize) {
		return newVariableThreadPool(maxPoolSize, Executors.defaultThreadFactory());
	}

	/**
	 * Core and maximum are both maxPoolSize with an unbounded queue, so the pool starts threads up
	 * to maxPoolSize before queuing; a maxPoolSize of 0 or less makes ThreadPoolExecutor throw
	 * IllegalArgumentException.
	 */
	public static ExecutorService newVariableThreadPool(int maxPoolSize, ThreadFactory threadFactory) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(maxPoolSize, maxPoolSize, DEFAULT_THREAD_TIMEOUT,
				DEFAULT_THREAD_TIMEOUT_UNIT, new LinkedBlockingQueue<Runnable>(), threadFactory);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * A SynchronousQueue holds no tasks, so each submit goes to an idle thread or starts a new
	 * one, with no upper bound; idle threads end after keepAliveTime.
	 */
	public static ExecutorService newCachedThreadPool(ThreadFactory threadFactory, long keepAliveTime, TimeUnit unit) {
		return new ThreadPoolExecutor(0, Integer.MAX_VALUE, keepAliveTime, unit, new SynchronousQueue<Runnable>(),
				threadFactory);
	}

	/**
	 * Creates a {@link Runnable} wrapping the given <code>runnable</code> whose delegate may be garbage collected.
	 * When the <code>runnable</code> is collected, the {@link Runnable#run()} method will throw an exception.
	 * 
	 * @param runnable The runnable
	 * @return The weak runnable
	 */
	public static Runnable newWeakRunnable(Runnable runnable) {
		// Only the weak reference is captured, so the caller must keep a strong reference to
		// runnable for as long as it should keep running.
		final WeakReference<Runnable> runRef = new WeakReference<Runnable>(runnable);
		return new Runnable() {
			@Override
			public void run() {
				Runnable r = runRef.get();
				if (r == null) {
					throw new CancellationException("Weak runnable has gone away");
				}
				r.run();
			}
		};
	}

	/**
	 * A null pool name makes the factory generate a "pool-N" prefix.
	 */
	public static ThreadFactory daemonThreadFactory() {
		return daemonThreadFactory(null);
	}

	public static ThreadFactory daemonThreadFactory(String poolName) {
		return new CustomThreadFactory(poolName, true, Thread.NORM_PRIORITY);
	}

	public static ThreadFactory priorityThreadFactory(int priority) {
		return priorityThreadFactory(priority, null);
	}

	public static ThreadFactory priorityThreadFactory(int priority, String poolName) {
		return new CustomThreadFactory(poolName, false, priority);
	}

	public static ThreadFactory namedPoolThreadFactory(String poolName) {
		return new CustomThreadFactory(poolName);
	}

	public static ThreadFactory namedPoolThreadFactory(String poolName, ThreadGroup group) {
		return new CustomThreadFactory(poolName, false, Thread.NORM_PRIORITY, group);
	}

	public static ThreadFactory customThreadFactory(String poolName, boolean daemon, int priority) {
		return new CustomThreadFactory(poolName, daemon, priority);
	}

	public static ThreadFactory customThreadFactory(String poolName, boolean daemon, int priority, ThreadGroup group) {
		return new CustomThreadFactory(poolName, daemon, priority, group);
	}

	/**
	 * Returns an object that, when called, executes <code>c</code> with the current thread's name assigned to
	 * <code>name</code>.
	 * 
	 * @param <T> The type of result returned by <code>c</code>
	 * @param name The name to use
	 * @param c The delegate
	 * @return Named callable
	 */
	public static <T> Callable<T> namedCallable(String name, Callable<T> c) {
		return new NamedCallable<T>(name, c);
	}

	/**
	 * Returns an object that, when called, executes <code>c</code> with the current thread's name assigned to
	 * <code>name</code>.
	 * 
	 * @param name The name to use
	 * @param c The delegate
	 * @return Named runnable
	 */
	public static Runnable namedRunnable(String name, Runnable c) {
		return new NamedRunnable(name, c);
	}

	/**
	 * Returns an object that, when called, executes <code>c</code> with the current thread's name assigned to
	 * <code>name</code>.
	 * 
	 * @param name The name to use
	 * @param c The delegate
	 * @return Named variable runnable
	 */
	public static VariableRunnable namedVariableRunnable(String name, VariableRunnable c) {
		return new NamedVariableRunnable(name, c);
	}

	/**
	 * Non-daemon threads at normal priority.
	 */
	public static ScheduledExecutorService newScheduler(String poolName) {
		return newScheduler(poolName, false);
	}

	public static ScheduledExecutorService newScheduler(String poolName, boolean daemon) {
		return newScheduler(poolName, daemon, Thread.NORM_PRIORITY);
	}

	/**
	 * The scheduler kind follows SCHEDULER_TYPE, not the arguments.
	 */
	public static ScheduledExecutorService newScheduler(String poolName, boolean daemon, int priority) {
		return SCHEDULER_TYPE.newScheduler(poolName, daemon, priority);
	}

	static ScheduledExecutorService newTimerScheduler(String poolName, boolean daemon, int priority) {
		return new TimerScheduledExecutor(poolName, daemon, priority);
	}

	static ScheduledExecutorService newExecutorScheduler(String poolName, boolean daemon, int priority) {
		// One thread only, so tasks run one at a time and a long task delays every later one.
		return Executors.newSingleThreadScheduledExecutor(customThreadFactory(poolName, daemon, priority));
	}

	public static ScheduledFuture<?> scheduleWithVariableDelay(ScheduledExecutorService executor,
			VariableRunnable command, long initialDelay, TimeUnit unit) {
		// The returned future is the VariableTask itself, which follows every rescheduled run, not
		// just the first.
		return new VariableTask(executor, command).start(initialDelay, unit);
	}

	public static Thread newThread(String name, Runnable target) {
		return newThread(name, false, target);
	}

	public static Thread newThread(String name, boolean daemon, Runnable target) {
		return newThread(name, daemon, Thread.NORM_PRIORITY, target);
	}

	public static Thread newThread(String name, boolean daemon, int priority, Runnable target) {
		// A new Thread inherits daemon status and priority from its creator; setThreadBehavior
		// overrides both.
		return setThreadBehavior(daemon, priority, new Thread(target, name));
	}

	public static Thread setDefaultThreadBehavior(Thread t) {
		return setThreadBehavior(false, t);
	}

	public static Thread setThreadBehavior(boolean daemon, Thread t) {
		return setThreadBehavior(daemon, Thread.NORM_PRIORITY, t);
	}

	/**
	 * Each setter is called only on a change, because setDaemon throws IllegalThreadStateException
	 * on a started thread; setPriority is capped by the thread group's maximum priority.
	 */
	public static Thread setThreadBehavior(boolean daemon, int priority, Thread t) {
		if (t.isDaemon() != daemon) {
			t.setDaemon(daemon);
		}
		if (t.getPriority() != priority) {
			t.setPriority(priority);
		}
		return t;
	}

	public static Runnable currentContextClassLoaderRunnable(Runnable r) {
		// Captures the loader of the calling thread now, not of the thread that later runs the
		// wrapper.
		return new CCLRunnable(ClassUtil.getContextClassLoader(), r);
	}

	public static <T> Callable<T> currentContextClassLoaderCallable(Callable<T> c) {
		return new CCLCallable<T>(ClassUtil.getContextClassLoader(), c);
	}

	/**
	 * Runs privileged so the property can be read under a security manager; a null from
	 * NumberUtil.toEnum, as when the property is unset, falls back to TIMER on Windows and
	 * EXECUTOR elsewhere.
	 */
	private static SchedulerType initSchedulerType() {
		return AccessController.doPrivileged(new PrivilegedAction<SchedulerType>() {
			@Override
			public SchedulerType run() {
				SchedulerType propType = NumberUtil.toEnum(SchedulerType.class, System.getProperty(
						SCHEDULER_TYPE_PROP, null), null);
				if (propType == null) {
					propType = SystemUtil.isWindowsVariant() ? SchedulerType.TIMER : SchedulerType.EXECUTOR;
				}
				return propType;
			}
		});
	}

	/**
	 * Returns the name to restore, or null when nothing changed, either because the name already
	 * matched or because setName was denied. newName must not be null, since equals is called on
	 * it.
	 */
	private static String pushThreadName(String newName) {
		try {
			Thread t = Thread.currentThread();
			String oldName = t.getName();
			if (newName.equals(oldName)) {
				return null;
			}
			t.setName(newName);
			return oldName;
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * A null oldName means pushThreadName changed nothing, so there is nothing to undo.
	 */
	private static void popThreadName(String oldName) {
		if (oldName != null) {
			try {
				Thread.currentThread().setName(oldName);
			} catch (SecurityException e) {
				// do nothing for now
			}
		}
	}

	/**
	 * Thread names are the pool prefix plus a per-factory counter starting at 1; threads get the
	 * chosen group, daemon flag and priority.
	 */
	private static final class CustomThreadFactory implements ThreadFactory {

		/**
		 * Shared by every factory and advanced only when a factory is built without a pool name.
		 */
		private static final AtomicInteger _poolNumber = new AtomicInteger(1);
		private final ThreadGroup _group;
		private final AtomicInteger _threadNumber = new AtomicInteger(1);
		private final String _namePrefix;
		private final boolean _daemon;
		private final int _priority;
		/**
		 * Non-null only under a security manager; threads are then created under the context of
		 * the code that built the factory, not that of the caller.
		 */
		private final AccessControlContext _acc;

		private CustomThreadFactory(String poolName) {
			this(poolName, false, Thread.NORM_PRIORITY, null);
		}

		private CustomThreadFactory(String poolName, boolean daemon, int priority) {
			this(poolName, daemon, priority, null);
		}

		private CustomThreadFactory(String poolName, boolean daemon, int priority, ThreadGroup group) {
			SecurityManager s = System.getSecurityManager();
			_group = resolveThreadGroup(group, s);
			_acc = (s != null) ? AccessController.getContext() : null;
			// For example, poolName "io" gives "io-thread-1", "io-thread-2"; a null name after two
			// unnamed factories gives "pool-3-thread-1".
			_namePrefix = ((poolName != null) ? poolName : getDefaultPoolName()) + "-thread-";
			_daemon = daemon;
			_priority = priority;
		}

		private static String getDefaultPoolName() {
			return "pool-" + _poolNumber.getAndIncrement();
		}

		@Override
		public Thread newThread(final Runnable r) {
			if (_acc == null) {
				return newThreadImpl(r);
			}
			return AccessController.doPrivileged(new PrivilegedAction<Thread>() {
				@Override
				public Thread run() {
					return newThreadImpl(r);
				}
			}, _acc);
		}

		private Thread newThreadImpl(final Runnable r) {
			
			// A stack size of 0 asks for the platform default.
			return setThreadBehavior(_daemon, _priority, new Thread(_group, r,
					_namePrefix + _threadNumber.getAndIncrement(), 0L));
		}

		/**
		 * An explicit group is access-checked under a security manager, and a SecurityException
		 * propagates out of the constructor; otherwise the manager's group or the creating
		 * thread's group is used.
		 */
		private static ThreadGroup resolveThreadGroup(ThreadGroup group, SecurityManager s) {
			ThreadGroup tg;
			if (group != null) {
				if (s != null) {
					s.checkAccess(group);
				}
				tg = group;
			} else {
				tg = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			}
			return tg;
		}
	}

	/**
	 * The old thread name is restored in finally, so it comes back even when the delegate throws.
	 */
	private static final class NamedCallable<T> implements Callable<T> {

		private final String _name;
		private final Callable<T> _delegate;

		private NamedCallable(String name, Callable<T> delegate) {
			_name = name;
			_delegate = delegate;
		}

		@Override
		public T call() throws Exception {
			String oldName = pushThreadName(_name);
			try {
				return _delegate.call();
			} finally {
				popThreadName(oldName);
			}
		}

	}

	/**
	 * Runnable form of NamedCallable, with the same restore-in-finally rule.
	 */
	private static final class NamedRunnable implements Runnable {

		private final String _name;
		private final Runnable _delegate;

		private NamedRunnable(String name, Runnable delegate) {
			_name = name;
			_delegate = delegate;
		}

		@Override
		public void run() {
			String oldName = pushThreadName(_name);
			try {
				_delegate.run();
			} finally {
				popThreadName(oldName);
			}
		}

	}

	/**
	 * Passes the delegate's next delay through unchanged while the thread carries the name.
	 */
	private static final class NamedVariableRunnable implements VariableRunnable {

		private final String _name;
		private final VariableRunnable _delegate;

		private NamedVariableRunnable(String name, VariableRunnable delegate) {
			_name = name;
			_delegate = delegate;
		}

		@Override
		public long run() {
			String oldName = pushThreadName(_name);
			try {
				return _delegate.run();
			} finally {
				popThreadName(oldName);
			}
		}

	}

	/**
	 * The previous context loader is restored in finally, even when the delegate throws.
	 */
	private static final class CCLRunnable implements Runnable {

		private final ClassLoader _loader;
		private final Runnable _delegate;

		private CCLRunnable(ClassLoader loader, Runnable delegate) {
			_loader = loader;
			_delegate = delegate;
		}

		@Override
		public void run() {
			ClassLoader oldLoader = ClassUtil.pushContextClassLoader(_loader);
			try {
				_delegate.run();
			} finally {
				ClassUtil.restoreContextClassLoader(oldLoader);
			}
		}

	}

	private static final class CCLCallable<T> implements Callable<T> {

		private final ClassLoader _loader;
		private final Callable<T> _delegate;

		private CCLCallable(ClassLoader loader, Callable<T> delegate) {
			_loader = loader;
			_delegate = delegate;
		}

		@Override
		public T call() throws Exception {
			ClassLoader oldLoader = ClassUtil.pushContextClassLoader(_loader);
			try {
				return _delegate.call();
			} finally {
				ClassUtil.restoreContextClassLoader(oldLoader);
			}
		}

	}

	/**
	 * RUNNING becomes STOPPING on shutdown, then STOPPED once the timer thread runs the shutdown
	 * task.
	 */
	private enum TimerStatus {
		RUNNING, STOPPING, STOPPED
	}

	/**
	 * Runs all work on the single thread of one java.util.Timer. submit from
	 * AbstractExecutorService goes through newTaskFor and then execute, so each task becomes a
	 * TimerScheduledFuture driven by a TimerScheduledTask that the timer schedules.
	 */
	private static final class TimerScheduledExecutor extends AbstractExecutorService implements
			ScheduledExecutorService {

		private final Timer _timer;
		/**
		 * Read and written only while holding this object's monitor, which awaitTermination also
		 * waits on.
		 */
		private TimerStatus _status = TimerStatus.RUNNING;

		private TimerScheduledExecutor(String poolName, boolean daemon, int priority) {
			_timer = (poolName != null) ? new Timer(poolName, daemon) : new Timer(daemon);
			if (priority != Thread.NORM_PRIORITY) {
				// Timer offers no priority setting, so a zero-delay task sets the priority from
				// inside the timer thread.
				_timer.schedule(new PriorityTask(priority), 0L);
			}
		}

		/**
		 * Runs on the timer thread: cancelling the timer drops scheduled tasks, then waiters in
		 * awaitTermination are woken.
		 */
		private void shutdownTimer() {
			_timer.cancel();
			synchronized (this) {
				_status = TimerStatus.STOPPED;
				notifyAll();
			}
		}

		@Override
		public synchronized void shutdown() {
			if (_status == TimerStatus.RUNNING) {
				_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						shutdownTimer();
					}
				}, 0L);
				_status = TimerStatus.STOPPING;
			}
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			// The wait budget is in milliseconds and each wake subtracts the time that passed,
			// e.g. 1000 ms with a wake after 300 ms leaves 700; it returns true as soon as the
			// status is STOPPED.
			timeout = unit.toMillis(timeout);
			boolean terminated = false;
			for (long now = System.currentTimeMillis(); !terminated && (timeout > 0L); now = System
					.currentTimeMillis()) {
				synchronized (this) {
					terminated = isTerminated();
					if (!terminated) {
						wait(timeout);
						long start = now;
						now = System.currentTimeMillis();
						terminated = isTerminated();
						timeout -= (now - start);
					}
				}
			}
			return terminated;
		}

		@Override
		public synchronized boolean isShutdown() {
			return _status != TimerStatus.RUNNING;
		}

		@Override
		public synchronized boolean isTerminated() {
			return _status == TimerStatus.STOPPED;
		}

		@Override
		public List<Runnable> shutdownNow() {
			shutdown();
			return Collections.emptyList();
		}

		@Override
		protected <T> TimerScheduledFuture<T> newTaskFor(Runnable runnable, T value) {
			return new TimerScheduledFuture<T>(runnable, value);
		}

		@Override
		protected <T> TimerScheduledFuture<T> newTaskFor(Callable<T> callable) {
			return new TimerScheduledFuture<T>(callable);
		}

		@Override
		public void execute(Runnable runnable) {
			schedule(runnable, 0L, TimeUnit.MILLISECONDS);
		}

		@Override
		public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
			// A future already made by newTaskFor, as from submit, is scheduled as it is, so the
			// caller's future is the one that runs.
			TimerScheduledFuture<?> task = (runnable instanceof TimerScheduledFuture<?>) ? (TimerScheduledFuture<?>) runnable
					: newTaskFor(runnable, null);
			// Timer rejects a negative delay with IllegalArgumentException.
			_timer.schedule(new TimerScheduledTask(task), unit.toMillis(delay));
			return task;
		}

		@Override
		public <T> ScheduledFuture<T> schedule(Callable<T> callable, long delay, TimeUnit unit) {
			TimerScheduledFuture<T> task = newTaskFor(callable);
			_timer.schedule(new TimerScheduledTask(task), unit.toMillis(delay));
			return task;
		}

		@Override
		public ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
			// Timer's periodic schedule measures each delay from the end of the previous run; the
			// repeatable future lets the task run again after each success.
			TimerScheduledFuture<?> task = new TimerRepeatableScheduledFuture(runnable);
			_timer.schedule(new TimerScheduledTask(task), unit.toMillis(initialDelay), unit.toMillis(delay));
			return task;
		}

		@Override
		public ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
			TimerScheduledFuture<?> task = new TimerRepeatableScheduledFuture(runnable);
			// Timer's fixed-rate mode runs missed executions in quick succession to keep pace.
			_timer.scheduleAtFixedRate(new TimerScheduledTask(task), unit.toMillis(initialDelay), unit.toMillis(period));
			return task;
		}
	}

	/**
	 * The constructor registers this task with its future so that cancelling the future also
	 * removes the timer entry.
	 */
	private static final class TimerScheduledTask extends TimerTask {

		private final TimerScheduledFuture<?> _runnable;

		private TimerScheduledTask(TimerScheduledFuture<?> runnable) {
			_runnable = runnable;
			_runnable.setTask(this);
		}

		@Override
		public void run() {
			try {
				_runnable.run();
			} finally {
				// A repeatable future stays not done after a normal run, so only a failure or a
				// cancel stops the repeats; a one-shot future is done after running.
				if (_runnable.isDone()) {
					cancel();
				}
			}
		}

	}

	/**
	 * A FutureTask whose timer entry is attached by TimerScheduledTask, so cancel reaches both.
	 */
	private static class TimerScheduledFuture<V> extends FutureTask<V> implements ScheduledFuture<V> {

		private TimerScheduledTask _task;

		private TimerScheduledFuture(Callable<V> callable) {
			super(callable);
		}

		private TimerScheduledFuture(Runnable runnable, V result) {
			super(runnable, result);
		}

		void setTask(TimerScheduledTask task) {
			_task = task;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// The timer entry is cancelled even when super.cancel returns false, so nothing
			// further is scheduled.
			boolean result = super.cancel(mayInterruptIfRunning);
			if (_task != null) {
				_task.cancel();
			}
			return result;
		}

		/**
		 * Neither delay nor ordering is tracked here, so both getDelay and compareTo throw
		 * UnsupportedOperationException.
		 */
		@Override
		public long getDelay(TimeUnit unit) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int compareTo(Delayed d) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * runAndReset puts the future back in its initial state after a normal run, so get blocks
	 * until it is cancelled or throws.
	 */
	private static final class TimerRepeatableScheduledFuture extends TimerScheduledFuture<Object> {

		private TimerRepeatableScheduledFuture(Runnable runnable) {
			super(runnable, null);
		}

		@Override
		public void run() {
			runAndReset();
		}
	}

	/**
	 * Scheduled only by the TimerScheduledExecutor constructor, so it runs on the timer thread
	 * itself.
	 */
	private static final class PriorityTask extends TimerTask {

		private final int _priority;

		private PriorityTask(int priority) {
			_priority = priority;
		}

		@Override
		public void run() {
			Thread.currentThread().setPriority(_priority);
		}

	}

	/**
	 * Each run of the command returns the next delay in milliseconds: a positive value schedules
	 * this task again, and zero or less ends it. _future always holds the executor's latest
	 * future, while this object is the stable handle returned to callers.
	 */
	private static final class VariableTask implements Runnable, ScheduledFuture<Object> {

		private final ScheduledExecutorService _executor;
		private final VariableRunnable _command;
		private ScheduledFuture<?> _future;

		private static enum Status {
			RUNNING, CANCELLED, DONE, CANCELLED_AND_DONE
		}

		/**
		 * Guarded by this object's monitor; get and its timed form wait on it until the status
		 * reaches DONE or CANCELLED_AND_DONE.
		 */
		private Status _status = Status.RUNNING;

		private VariableTask(ScheduledExecutorService executor, VariableRunnable command) {
			_executor = executor;
			_command = command;
		}

		/**
		 * Synchronized so that a quick first run blocks in reschedule until _future has been set.
		 */
		public synchronized VariableTask start(long initialDelay, TimeUnit unit) {
			_future = _executor.schedule(this, initialDelay, unit);
			return this;
		}

		@Override
		public void run() {
			// If the command throws, nextDelay stays 0 and the finally block ends the task; the
			// exception still reaches the executor's future.
			long nextDelay = 0L;
			try {
				nextDelay = _command.run();
			} finally {
				reschedule(nextDelay);
			}
		}

		private synchronized void reschedule(long nextDelay) {
			// For example, a return of 500 runs again in 500 ms, whatever unit start was given,
			// while a return of 0 or a prior cancel marks the task done.
			if ((nextDelay > 0L) && !isCancelled()) {
				_future = _executor.schedule(this, nextDelay, TimeUnit.MILLISECONDS);
			} else {
				setDone();
			}
		}

		/**
		 * Callers hold the monitor; notifyAll wakes threads blocked in get.
		 */
		private void setDone() {
			if (!isDone()) {
				_status = (_status == Status.RUNNING) ? Status.DONE : Status.CANCELLED_AND_DONE;
				notifyAll();
			}
		}

		@Override
		public synchronized long getDelay(TimeUnit unit) {
			return _future.getDelay(unit);
		}

		@Override
		public synchronized int compareTo(Delayed other) {
			if (this == other) {
				return 0;
			}
			return _future.compareTo(other);
		}

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			// CANCELLED is allowed again so a repeated cancel retries the current future. If that
			// future can't be cancelled, false is returned but the status stays CANCELLED, so the
			// next reschedule ends the loop.
			switch (_status) {
			case RUNNING:
			case CANCELLED:
				_status = Status.CANCELLED;
				if (_future.cancel(mayInterruptIfRunning)) {
					if (_future.isDone()) {
						setDone();
					}
					return true;
				}
				return false;
			case DONE:
			case CANCELLED_AND_DONE:
				return false;
			default:
				throw new RuntimeException("unknown status " + _status);
			}
		}

		@Override
		public synchronized Object get() throws InterruptedException, CancellationException, ExecutionException {
			// Waits in a loop to cover spurious wakeups; wait releases the monitor so reschedule
			// can run.
			while (!isDone()) {
				wait();
			}
			if (isCancelled()) {
				throw new CancellationException();
			}
			// Gives the outcome of the last execution's future, throwing ExecutionException if the
			// command failed.
			return _future.get();
		}

		@Override
		public synchronized Object get(long timeout, TimeUnit unit) throws InterruptedException,
				CancellationException, ExecutionException, TimeoutException {
			// Same elapsed-time bookkeeping as awaitTermination; TimeoutException is thrown once
			// the budget reaches 0 before the task is done.
			timeout = unit.toMillis(timeout);
			
			for (long now = System.currentTimeMillis(); !isDone(); now = System.currentTimeMillis()) {
				if (timeout <= 0L) {
					throw new TimeoutException();
				}
				wait(timeout);
				long start = now;
				now = System.currentTimeMillis();
				timeout -= (now - start);
			}
			if (isCancelled()) {
				throw new CancellationException();
			}
			return _future.get();
		}

		@Override
		public synchronized boolean isCancelled() {
			return (_status == Status.CANCELLED) || (_status == Status.CANCELLED_AND_DONE);
		}

		@Override
		public synchronized boolean isDone() {
			// Relies on DONE and CANCELLED_AND_DONE being declared after RUNNING and CANCELLED.
			return _status.ordinal() >= Status.DONE.ordinal();
		}

	}

}
