/*
 * Checks the thread factories, pools and schedulers from ExecutorUtil. Each factory numbers its
 * threads name-thread-N from a single counter, and priority and daemon settings carry over to the
 * threads. Named wrappers rename the running thread only for the duration of the call. After
 * shutdown, executors are terminated and refuse new work. newScheduler picks its implementation
 * from the com.elsatia.schedulerType system property, which is read when ExecutorUtil loads, so
 * that case reloads the class in fresh loaders.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Executors through 001's own ExecutorUtil. */
public class ExecutorCopyTest {

	private static final Callable<String> THREAD_NAME = new Callable<String>() {
		@Override
		public String call() {
			return Thread.currentThread().getName();
		}
	};

	@Test
	public void testNamedPoolRunsNamedTasks() throws Exception {
		ThreadFactory factory = ExecutorUtil.daemonThreadFactory("jobs");
		// A null runnable is enough because the thread is never started; this call takes number 1
		// from the factory's counter.
		Thread t = factory.newThread(null);
		assertEquals("jobs-thread-1", t.getName());
		assertTrue(t.isDaemon());
		assertEquals(Thread.MIN_PRIORITY, ExecutorUtil.priorityThreadFactory(Thread.MIN_PRIORITY, "low").newThread(null).getPriority());

		ExecutorService pool = ExecutorUtil.newVariableThreadPool(2, factory);
		// The pool's first worker comes from the same factory, so it is thread 2.
		assertEquals("jobs-thread-2", pool.submit(THREAD_NAME).get());
		String name = Thread.currentThread().getName();
		assertEquals("worker", ExecutorUtil.namedCallable("worker", THREAD_NAME).call());
		// The caller's own thread name is back after namedCallable returns.
		assertEquals(name, Thread.currentThread().getName());
		ExecutorUtil.shutdown(pool, 5, TimeUnit.SECONDS, null);
		assertTrue(pool.isTerminated());

		assertSame(Thread.currentThread(), ExecutorUtil.getThread(Thread.currentThread().getId()));
		// An id that belongs to no live thread gives null.
		assertNull(ExecutorUtil.getThread(-1));
	}

	@Test
	public void testTimerSchedulerRunsThenStops() throws Exception {
		// A timer scheduler runs its tasks on one thread named exactly timer, with no counter
		// suffix, at the requested priority.
		ScheduledExecutorService timer = ExecutorUtil.newTimerScheduler("timer", true, Thread.MAX_PRIORITY);
		ScheduledFuture<String> once = timer.schedule(THREAD_NAME, 10, TimeUnit.MILLISECONDS);
		final CountDownLatch ticks = new CountDownLatch(3);
		ScheduledFuture<?> repeated = timer.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				ticks.countDown();
			}
		}, 0, 5, TimeUnit.MILLISECONDS);
		assertEquals("timer", once.get(5, TimeUnit.SECONDS));
		assertTrue(ticks.await(5, TimeUnit.SECONDS));
		// A fixed-delay task never finishes on its own, so cancel succeeds.
		assertTrue(repeated.cancel(false));
		assertEquals(Integer.valueOf(Thread.MAX_PRIORITY), timer.submit(new Callable<Integer>() {
			@Override
			public Integer call() {
				return Thread.currentThread().getPriority();
			}
		}).get(5, TimeUnit.SECONDS));

		ExecutorUtil.shutdownQuietly(timer, 5, TimeUnit.SECONDS);
		assertTrue(timer.isTerminated());
		// After shutdown, this scheduler rejects work with IllegalStateException, unlike the
		// executor-based scheduler tested below.
		try {
			timer.execute(ExecutorUtil.newWeakRunnable(null));
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void testSchedulerTypeFromThePropertyRead() throws Exception {
		// the property is read when the class loads, so each value gets a fresh copy of the class
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++) {
			urls[i] = new File(path[i]).toURI().toURL();
		}
		String platform = SystemUtil.isWindowsVariant() ? "Timer" : "Delegated";
		// Each pair is the property value and a fragment of the expected class name: matching
		// ignores case, and an unknown value falls back to the platform choice.
		String[][] cases = {{"timer", "Timer"}, {"EXECUTOR", "Delegated"}, {"bogus", platform}};
		for (String[] c : cases) {
			System.setProperty("com.elsatia.schedulerType", c[0]);
			// The parent is the loader above the system loader, so this loader defines its own
			// copy of ExecutorUtil, which reads the property just set.
			URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
			try {
				Object scheduler = loader.loadClass(ExecutorUtil.class.getName()).getMethod("newScheduler", String.class).invoke(null, "p");
				assertTrue(c[0] + ": " + scheduler.getClass(), scheduler.getClass().getName().contains(c[1]));
				((ScheduledExecutorService) scheduler).shutdownNow();
			} finally {
				// Clearing the property and closing the loader in finally keeps one case from
				// leaking into the next or into other tests.
				System.clearProperty("com.elsatia.schedulerType");
				loader.close();
			}
		}
	}

	@Test(expected = RejectedExecutionException.class)
	public void testExecutorSchedulerRejectsAfterShutdown() {
		ScheduledExecutorService scheduler = ExecutorUtil.newScheduler("exec", true);
		ExecutorUtil.shutdownQuietly(scheduler, 5, TimeUnit.SECONDS);
		// The executor-based scheduler rejects work after shutdown with
		// RejectedExecutionException.
		scheduler.execute(ExecutorUtil.namedRunnable("late", null));
	}
}
