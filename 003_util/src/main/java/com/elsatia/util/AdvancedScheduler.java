/*
 * Combines a ScheduledExecutorService, used here only to time delays, with a separate worker pool
 * that runs all the work, and presents both as one ScheduledExecutorService. Immediate work goes
 * straight to the pool. Delayed work is wrapped in an AdvancedFuture. When the delay expires, its
 * call runs on the scheduler and only submits the real task to the pool. A periodic task wraps the
 * Runnable in a RunAndReschedule, which asks its owning AdvancedFuture to schedule again after
 * each run, so one returned future follows a chain of underlying futures.
 */
package com.elsatia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdvancedScheduler implements ScheduledExecutorService {

    /**
     * Within this class it only ever receives AdvancedFuture wrappers, whose call hands the task
     * off, so its threads never run user code here.
     */
    private final ScheduledExecutorService _scheduler;
    private final ExecutorService _workerPool;

    public AdvancedScheduler(ScheduledExecutorService scheduler, ExecutorService workerPool) {
        _scheduler = scheduler;
        _workerPool = workerPool;
    }

    /**
     * One time budget covers both executors. Time spent waiting on the scheduler is deducted
     * before waiting on the pool: a 5 s timeout with 2 s spent on the scheduler leaves 3 s for the
     * pool. Returns false without touching the pool if the scheduler does not finish in time.
     */
    public boolean awaitTermination(long origTimeout, TimeUnit origUnit)
    throws InterruptedException {
        long timeout = origUnit.toMillis(origTimeout);
        long startTime = System.currentTimeMillis();

        if (!_scheduler.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
            return false;
        }

        timeout -= (System.currentTimeMillis() - startTime);
        return _workerPool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    public boolean isShutdown() {
        return _scheduler.isShutdown() && _workerPool.isShutdown();
    }

    public boolean isTerminated() {
        return _scheduler.isTerminated() && _workerPool.isTerminated();
    }

    public void shutdown() {
        _scheduler.shutdown();
        _workerPool.shutdown();
    }

    public List<Runnable> shutdownNow() {
        // Merges the unstarted tasks reported by the scheduler, then by the pool, into one list.
        List<Runnable> results = new ArrayList<>();
        List<Runnable> tmp = _scheduler.shutdownNow();
        if (!CollectionUtil.isEmpty(tmp)) {
            results.addAll(tmp);
        }
        tmp = _workerPool.shutdownNow();
        if (!CollectionUtil.isEmpty(tmp)) {
            results.addAll(tmp);
        }

        return results;
    }

    /**
     * Immediate work bypasses the scheduler; submit, invokeAll and invokeAny below do the same.
     */
    public void execute(Runnable task) {
        _workerPool.execute(task);
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
    throws InterruptedException {
        return _workerPool.invokeAll(tasks);
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
            long timeout, TimeUnit unit)
    throws InterruptedException {
        return _workerPool.invokeAll(tasks, timeout, unit);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
    throws InterruptedException, ExecutionException {
        return _workerPool.invokeAny(tasks);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout,
            TimeUnit unit)
    throws InterruptedException, ExecutionException, TimeoutException {
        return _workerPool.invokeAny(tasks, timeout, unit);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return _workerPool.submit(task);
    }

    public <T> Future<T> submit(Runnable task, T result) {
        return _workerPool.submit(task, result);
    }

    public Future<?> submit(Runnable task) {
        return _workerPool.submit(task);
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay,
            TimeUnit unit) {
        return schedule(Executors.callable(task), delay, unit);
    }

    public <T> ScheduledFuture<T> schedule(Callable<T> task, long delay,
            TimeUnit unit) {
        // The caller gets the wrapper, not an underlying future. schedule stores the scheduler's
        // future first, and call later swaps in the pool's future.
        AdvancedFuture<T> future = new AdvancedFuture<>(task);
        future.schedule(unit.toMillis(delay));
        return future;
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
            long initialDelay, long period, TimeUnit unit) {
        // The task records its first intended start as now plus the initial delay. Each later
        // start is derived from that, not from when a run ends.
        RunAndReschedule periodicTask = new FixedRateRunAndReschedule(task,
                unit.toMillis(period),
                unit.toMillis(initialDelay));
        return schedulePeriodic(periodicTask, initialDelay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task,
            long initialDelay, long delay, TimeUnit unit) {
        RunAndReschedule periodicTask = new FixedDelayRunAndReschedule(task,
                unit.toMillis(delay));
        return schedulePeriodic(periodicTask, initialDelay, unit);
    }

    private ScheduledFuture<?> schedulePeriodic(
            RunAndReschedule periodicTask,
            long initialDelay, TimeUnit unit) {
        AdvancedFuture<?> future = new AdvancedFuture<>(periodicTask);
        // Must come before the first schedule, because the wrapped task reschedules through its
        // owner after each run.
        periodicTask.setOwner(future);
        future.schedule(unit.toMillis(initialDelay));
        return future;
    }

    // basically allows the task to be scheduled again during runtime
    private final class AdvancedFuture<T> implements ScheduledFuture<T>,
            Callable<T> {
        private final Callable<T> _task;
        /**
         * The current stage. It is the scheduler's future while waiting, the pool's future once
         * call has run, and a new scheduler future after each periodic reschedule. It is null
         * until the first schedule and guarded by this object's lock.
         */
        private Future<T> _future;

        private AdvancedFuture(Callable<T> task) {
            // this is the real task
            _task = task;
        }

        synchronized private Future<T> getCurrentFuture() {
            return _future;
        }

        public synchronized boolean isCancelled() {
            return (_future != null) && _future.isCancelled();
        }

        public synchronized boolean isDone() {
            return (_future != null) && _future.isDone();
        }

        /**
         * Cancels only the current stage. If a periodic run is in progress and is not interrupted,
         * its reschedule then sees isCancelled and ends the chain.
         */
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            return _future.cancel(mayInterruptIfRunning);
        }

        /**
         * Waits on the current stage, then re-reads it, and stops once it is unchanged. This works
         * because call installs the pool future before the scheduler future completes. A one-shot
         * task yields null from the scheduler stage, then the real result from the pool stage. A
         * periodic task installs a new stage on every run, so this ends by throwing, for example
         * after cancel or when a run fails.
         */
        public T get() throws InterruptedException, ExecutionException,
                CancellationException {
            Future<T> oldFuture = null;
            T result = null;
            while (true) {
                Future<T> future = getCurrentFuture();
                if (future == oldFuture) {
                    return result;
                }
                result = future.get();
                oldFuture = future;
            }
        }

        /**
         * Same walk as get, but one budget spans all stages. A 1000 ms timeout whose first stage
         * takes 300 ms leaves 700 ms for the next.
         */
        public T get(long origTimeout, TimeUnit origUnit)
                throws InterruptedException, ExecutionException,
                CancellationException, TimeoutException {
            long timeout = origUnit.toMillis(origTimeout);
            long startTime = System.currentTimeMillis();
            Future<T> oldFuture = null;
            T result = null;
            while (true) {
                Future<T> future = getCurrentFuture();
                if (future == oldFuture) {
                    return result;
                }
                long endTime = System.currentTimeMillis();
                timeout -= (endTime - startTime);
                startTime = endTime;

                result = future
                        .get(timeout, TimeUnit.MILLISECONDS);

                endTime = System.currentTimeMillis();
                timeout -= (endTime - startTime);
                startTime = endTime;
                oldFuture = future;
            }
        }

        public long getDelay(TimeUnit unit) {
            Future<?> future = getCurrentFuture();
            // With no stage yet, or a stage that is not Delayed, the delay reads as 0.
            if (future instanceof Delayed) {
                return ((Delayed) future).getDelay(unit);
            } else {
                return 0;
            }
        }

        public int compareTo(Delayed d) {
            if (this == d) {
                return 0;
            }
            long d1 = getDelay(TimeUnit.NANOSECONDS);
            long d2 = d.getDelay(TimeUnit.NANOSECONDS);
            return (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
        }

        /**
         * Does nothing once the current stage is cancelled, which is how cancelling the returned
         * future stops a periodic chain. Otherwise the new scheduler future replaces _future only
         * if it still holds the value read before the hand-off.
         */
        public synchronized void schedule(long delay) {
            if (isCancelled()) {
                return;
            }
            Future<?> oldFuture = _future;
            Future<T> newFuture = _scheduler.schedule(this, delay,
                    TimeUnit.MILLISECONDS);
            if (_future == oldFuture) {
                _future = newFuture;
            }
        }

        /**
         * Runs on a scheduler thread. It returns null in every path, so the scheduler stage's own
         * result is null; the real result comes from the pool future installed here.
         */
        public synchronized T call() {
            if (isCancelled()) {
                return null;
            }
            Future<?> oldFuture = _future;
            Future<T> newFuture = _workerPool.submit(_task);
            if (_future == oldFuture) {
                _future = newFuture;
            }
            return null;
        }
    }

    // the fact that i'm extending Callable is an implementation detail
    // nobody outside this file should use this method as this method can drop
    // the possibility of another run by handing off processing to another
    // thread
    private static abstract class RunAndReschedule implements Callable<Object> {
        private final Runnable _realTask;
        /**
         * Milliseconds: the period for fixed-rate tasks, or the gap after each run for fixed-delay
         * tasks.
         */
        private final long _delay;
        private AdvancedFuture<?> _owner;

        protected RunAndReschedule(Runnable realTask, long delay) {
            _realTask = realTask;
            _delay = delay;
        }

        protected long getDelay() {
            return _delay;
        }

        public void setOwner(AdvancedFuture<?> owner) {
            _owner = owner;
        }

        /**
         * Runs in the pool and reschedules only after the real task returns normally. If it
         * throws, the chain ends and get reports the failure.
         */
        public Object call() throws Exception {
            _realTask.run();
            _owner.schedule(getRescheduleDelay());
            return null;
        }

        protected abstract long getRescheduleDelay();
    }

    private static final class FixedRateRunAndReschedule extends
            RunAndReschedule {
        private long _nextStartTime;

        private FixedRateRunAndReschedule(Runnable realTask, long period,
                long initDelay) {
            super(realTask, period);
            _nextStartTime = System.currentTimeMillis() + initDelay;
        }

        // this method is not reentrant or safe to call from multiple threads
        protected long getRescheduleDelay() {
            // Created at time 1000 with initial delay 500 and period 200, the first target is
            // 1500. A run ending at 1620 moves the target to 1700 and returns 80. A run ending at
            // 1750 returns -50, which the scheduler treats as immediate, so late runs catch up
            // back to back.
            _nextStartTime += getDelay();
            return _nextStartTime - System.currentTimeMillis();
        }
    }

    private static final class FixedDelayRunAndReschedule extends
            RunAndReschedule {
        private FixedDelayRunAndReschedule(Runnable realTask, long delay) {
            super(realTask, delay);
        }

        /**
         * Counted from the end of the previous run, since call reschedules only after the real
         * task returns.
         */
        protected long getRescheduleDelay() {
            return getDelay();
        }
    }
}
