/*
 * Tests scheduling helpers: a variable-delay task whose own return value sets the next delay, and
 * a scheduler that times tasks on one thread and runs them in a worker pool. It also covers a
 * single timer-thread scheduler, and cancellation and forced shutdown that interrupt running work.
 * assertCause is the shared check that a future ended with a given exception or by cancellation.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.util.concurrent.Cancellable;
import com.elsatia.util.concurrent.VariableRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecutorUtilTest {

	private static final Runnable FAIL = new Runnable() {
		@Override
		public void run() {
			throw new IllegalStateException("boom");
		}
	};

	@Test(timeout = 10000)
	public void testVariableDelayTaskRunsUntilItReturnsZero() throws Exception {
		ScheduledExecutorService scheduler = ExecutorUtil.newScheduler("variable", true);
		final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
		// Each run returns the delay before the next one: runs one and two see fewer than three
		// entries and return 1 ms, the third returns 0, which ends the task and completes the
		// future with null.
		ScheduledFuture<?> future = ExecutorUtil.scheduleWithVariableDelay(scheduler,
				ExecutorUtil.namedVariableRunnable("poller", new VariableRunnable() {
					@Override
					public long run() {
						// Recording the thread name shows that namedVariableRunnable gives the
						// thread the name "poller" during each run.
						runs.add(Thread.currentThread().getName());
						return (runs.size() < 3) ? 1L : 0L;
					}
				}), 0L, TimeUnit.MILLISECONDS);
		assertNull(future.get(5, TimeUnit.SECONDS));
		assertTrue(future.isDone());
		assertEquals(Collections.nCopies(3, "poller"), runs);

		ScheduledFuture<?> failing = ExecutorUtil.scheduleWithVariableDelay(scheduler, new VariableRunnable() {
			@Override
			public long run() {
				throw new IllegalStateException("boom");
			}
		}, 0L, TimeUnit.MILLISECONDS);
		// An exception from run ends the task, and the future fails with it as cause.
		assertCause(failing, IllegalStateException.class);

		// The one-hour initial delay ensures the cancel lands before any run.
		ScheduledFuture<?> cancelled = ExecutorUtil.scheduleWithVariableDelay(scheduler, () -> 0L, 1L, TimeUnit.HOURS);
		assertTrue(cancelled.cancel(false));
		assertTrue(cancelled.isCancelled() && cancelled.isDone());
		assertCause(cancelled, CancellationException.class);

		ExecutorUtil.shutdown(scheduler, 5, TimeUnit.SECONDS, null);
		assertTrue(scheduler.isTerminated());
	}

	@Test(timeout = 10000)
	public void testAdvancedSchedulerRunsTasksInWorkerPool() throws Exception {
		AdvancedScheduler scheduler = new AdvancedScheduler(
				Executors.newSingleThreadScheduledExecutor(ExecutorUtil.daemonThreadFactory("delays")),
				ExecutorUtil.newVariableThreadPool(2, ExecutorUtil.namedPoolThreadFactory("workers")));
		Future<String> oneShot = scheduler.schedule(new Callable<String>() {
			@Override
			public String call() {
				return Thread.currentThread().getName();
			}
		}, 1L, TimeUnit.MILLISECONDS);
		// The task was timed on the delays thread but ran on a worker, whose name carries the pool
		// prefix.
		assertTrue(oneShot.get(5, TimeUnit.SECONDS).startsWith("workers-thread-"));

		final CountDownLatch delayRuns = new CountDownLatch(3);
		final CountDownLatch rateRuns = new CountDownLatch(3);
		ScheduledFuture<?> delayed = scheduler.scheduleWithFixedDelay(countDown(delayRuns), 0L, 1L, TimeUnit.MILLISECONDS);
		ScheduledFuture<?> rate = scheduler.scheduleAtFixedRate(countDown(rateRuns), 0L, 1L, TimeUnit.MILLISECONDS);
		assertTrue(delayRuns.await(5, TimeUnit.SECONDS) && rateRuns.await(5, TimeUnit.SECONDS));
		assertTrue(delayed.cancel(false) && delayed.isCancelled());
		assertTrue(rate.cancel(false) && rate.isCancelled());

		// a failing run ends the periodic task with its exception
		assertCause(scheduler.scheduleWithFixedDelay(FAIL, 0L, 1L, TimeUnit.MILLISECONDS), IllegalStateException.class);

		scheduler.shutdown();
		assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS) && scheduler.isTerminated());
	}

	@Test(timeout = 10000)
	public void testTimerSchedulerRunsDueTasksAndDropsLaterOnesAtShutdown() throws Exception {
		ScheduledExecutorService timer = ExecutorUtil.newTimerScheduler("timer", true, Thread.MIN_PRIORITY);
		Future<String> submitted = timer.submit(new Callable<String>() {
			@Override
			public String call() {
				return Thread.currentThread().getName() + "/" + Thread.currentThread().getPriority();
			}
		});
		// The task ran on the thread named "timer" at the priority given to newTimerScheduler.
		assertEquals("timer/" + Thread.MIN_PRIORITY, submitted.get(5, TimeUnit.SECONDS));

		CountDownLatch runs = new CountDownLatch(3);
		ScheduledFuture<?> periodic = timer.scheduleAtFixedRate(countDown(runs), 0L, 1L, TimeUnit.MILLISECONDS);
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		assertTrue(periodic.cancel(false));
		assertCause(timer.scheduleWithFixedDelay(FAIL, 0L, 1L, TimeUnit.MILLISECONDS), IllegalStateException.class);

		ScheduledFuture<?> later = timer.schedule(countDown(new CountDownLatch(1)), 1L, TimeUnit.HOURS);
		timer.shutdown();
		assertTrue(timer.isShutdown());
		assertTrue(timer.awaitTermination(5, TimeUnit.SECONDS));
		// Shutdown drops the task due in an hour instead of waiting for it, so termination comes
		// at once and its future never completes.
		assertTrue(!later.isDone());
		try {
			// This scheduler refuses a task after shutdown with IllegalStateException.
			timer.execute(FAIL);
			fail("accepted a task after shutdown");
		} catch (IllegalStateException expected) {
		}
	}

	@Test(timeout = 10000)
	public void testCancelAndForcedShutdownInterruptRunningTasks() throws Exception {
		ExecutorService pool = ExecutorUtil.newVariableThreadPool(1);
		CountDownLatch started = new CountDownLatch(1);
		// Counts two interrupts: one from cancelling the first blocker, one from the forced
		// shutdown of the second.
		CountDownLatch interrupted = new CountDownLatch(2);
		ReasonedTask task = new ReasonedTask(blocker(started, interrupted));
		pool.execute(task);
		started.await();
		// cancelQuietly passes the reason to Cancellable.cancel, which ReasonedTask records.
		ExecutorUtil.cancelQuietly(task, "no longer needed", 5, TimeUnit.SECONDS);
		assertTrue(task.isCancelled());
		assertEquals("no longer needed", task._reason);

		CountDownLatch restarted = new CountDownLatch(1);
		pool.execute(blocker(restarted, interrupted));
		pool.execute(countDown(new CountDownLatch(1)));
		restarted.await();
		// Two tasks are counted, the running blocker and the queued countDown; a fresh executor
		// reports 0.
		assertEquals(2, ExecutorUtil.getTaskCount(pool));
		assertEquals(0, ExecutorUtil.getTaskCount(Executors.newSingleThreadExecutor()));

		// the blocked task outlasts the wait, so the shutdown is forced
		ExecutorUtil.shutdownQuietly(pool, 10, TimeUnit.MILLISECONDS);
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
	}

	private static final class ReasonedTask extends FutureTask<Object> implements Cancellable {
		private volatile String _reason;

		private ReasonedTask(Runnable runnable) {
			super(runnable, null);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning, String reason) {
			_reason = reason;
			// Stores the reason first, then delegates, so the return value and state are those of
			// FutureTask.cancel.
			return cancel(mayInterruptIfRunning);
		}
	}

	/** Blocks until interrupted. */
	private static Runnable blocker(final CountDownLatch started, final CountDownLatch interrupted) {
		return new Runnable() {
			@Override
			public void run() {
				started.countDown();
				try {
					// Nothing ever counts this latch down, so await returns only by interruption.
					new CountDownLatch(1).await();
				} catch (InterruptedException e) {
					interrupted.countDown();
				}
			}
		};
	}

	private static Runnable countDown(final CountDownLatch latch) {
		return new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		};
	}

	private static void assertCause(Future<?> future, Class<? extends Throwable> expected) throws Exception {
		try {
			future.get(5, TimeUnit.SECONDS);
			fail("expected " + expected.getSimpleName());
		} catch (ExecutionException e) {
			// Compares exact classes, so a subclass of the expected exception fails.
			assertEquals(expected, e.getCause().getClass());
		} catch (CancellationException e) {
			// A cancellation passes only when the expected class is CancellationException itself.
			assertEquals(expected, CancellationException.class);
		}
	}
}
