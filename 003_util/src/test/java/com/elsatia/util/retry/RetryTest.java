/*
 * Tests of the retry package. A Retryable's call runs execute until it succeeds or its strategy
 * allows no further attempt, keeping each failure, and on giving up throws a RetryException whose
 * cause the tests inspect. PhasedRetry and DurationRetry decide whether another attempt is
 * allowed, how long to wait and at what level to log; CircuitBreaker counts surges within a time
 * window.
 */
package com.elsatia.util.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.junit.Test;

public class RetryTest {

    /** Fails with the given exceptions in turn (the last one repeating), or succeeds once they are used up. */
    private static final class Attempts extends Retryable<Integer> {
        private final boolean _succeeds;
        private final Exception[] _failures;
        /**
         * Counts executions, starting at 1 on the first call.
         */
        private int _attempts;

        private Attempts(RetryStrategy strategy, boolean succeeds, Exception... failures) {
            super(strategy);
            _succeeds = succeeds;
            _failures = failures;
        }

        @Override
        protected Integer execute() throws Exception {
            _attempts++;
            // Succeeds on the first attempt after every listed failure has been thrown once.
            if (_succeeds && _attempts > _failures.length) {
                return _attempts;
            }
            // Attempt 1 throws _failures[0]; once attempts pass the array length, the last failure
            // is thrown again.
            throw _failures[Math.min(_attempts, _failures.length) - 1];
        }
    }

    @Test
    public void testRetriesUntilSuccess() throws Exception {
        IOException first = new IOException("down");
        IOException second = new IOException("still down");
        // Two failures, then success on the third execution, which returns 3.
        Attempts attempts = new Attempts(new PhasedRetry(3, 0), true, first, second);
        assertEquals(Integer.valueOf(3), attempts.call());
        assertEquals(Arrays.asList(first, second), new ArrayList<Throwable>(attempts.getExceptions()));
    }

    @Test
    public void testGivesUpWithTheFirstFailure() {
        IOException first = new IOException("first");
        // Two retries allow three executions, and the cause is the first failure, not the later
        // IllegalStateException.
        Attempts attempts = new Attempts(new PhasedRetry(2, 0), false, first, new IllegalStateException("later"));
        assertSame(first, callExpectingFailure(attempts));
        // the retry count counts executions, so two retries allow a third attempt
        assertEquals(3, attempts._attempts);

        // With no strategy there is no retry, so exactly one execution.
        Attempts never = new Attempts(null, false, new IOException("once"));
        callExpectingFailure(never);
        assertEquals(1, never._attempts);
        // a second call reports its own failure, not the first call's
        IOException second = new IOException("second call");
        Attempts twice = new Attempts(null, false, first, second);
        callExpectingFailure(twice);
        // The second call runs attempt 2, which throws the second exception; that must be the
        // cause rather than the first call's.
        assertSame(second, callExpectingFailure(twice));

        final IOException recorded = new IOException("recorded");
        Retryable<Void> firstOnly = new Retryable<Void>(new PhasedRetry(1, 0)) {
            @Override
            protected Void execute() throws Exception {
                // Records an exception without throwing it; the test then expects three collected
                // entries and this one, not the thrown IllegalStateException, as the cause.
                addFirstExceptionOnly(recorded);
                throw new IllegalStateException("thrown");
            }
        };
        assertSame(recorded, callExpectingFailure(firstOnly));
        assertEquals(3, firstOnly.getExceptions().size());
    }

    @Test
    public void testInterruptedThreadIsNotRetried() {
        Attempts attempts = new Attempts(new PhasedRetry(5, 0), false, new IOException("x"));
        // With the interrupt flag already set, the first failure ends the call without a retry.
        Thread.currentThread().interrupt();
        try {
            callExpectingFailure(attempts);
            assertEquals(1, attempts._attempts);
        } finally {
            // Checks that the flag is still set; Thread.interrupted also clears it so later tests
            // run without it.
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    public void testPhasedAndDurationRules() {
        // Four retries with delays of 1 and then 2 seconds; backoff may add up to 40%, and
        // attempts past the last delay reuse it, so attempt 9 falls in 2000 to 2800 ms.
        PhasedRetry phased = new PhasedRetry(4, 1, 2);
        assertTrue(phased.shouldRetry(4, null) && !phased.shouldRetry(5, null));
        assertInRange(1000L, 1400L, phased.getBackoff(1));
        assertInRange(2000L, 2800L, phased.getBackoff(2));
        assertInRange(2000L, 2800L, phased.getBackoff(9));
        // Without delays there is no backoff.
        assertEquals(0L, new PhasedRetry().getBackoff(1));
        assertEquals(Level.FINER, phased.getFailureLogLevel(1));
        assertEquals(Level.WARNING, phased.getFailureLogLevel(2));
        assertEquals(Level.SEVERE, phased.getFailureLogLevel(3));
        // Zero retries and an empty delay list are rejected at construction.
        try {
            new PhasedRetry(0, 1);
            fail("accepted zero retries");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new PhasedRetry(1, new int[0]);
            fail("accepted no delays");
        } catch (IllegalArgumentException expected) {
        }

        // Retries only within 60 seconds of the start time passed in; a start 120 seconds ago is
        // too late.
        DurationRetry duration = new DurationRetry(60000L, new int[] { 0 });
        long now = System.currentTimeMillis();
        assertTrue(duration.shouldRetry(1, now, null));
        assertFalse(duration.shouldRetry(1, now - 120000L, null));
        // Here a limit of two retries refuses attempt 3 although the time window is still open.
        assertFalse(new DurationRetry(2, 60000L, 0).shouldRetry(3, now, null));
        try {
            // The two-argument form has no start time to measure from and is unsupported.
            duration.shouldRetry(1, null);
            fail("retried without a start time");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void testCircuitBreakerTripsAndExpires() throws Exception {
        // Rating of 3 surges in 60 seconds: the count stops at 3 and the breaker is tripped from
        // the third surge on.
        CircuitBreaker breaker = new CircuitBreaker(new CircuitBreaker.CircuitRating(3, 60000L));
        for (int i = 1; i <= 7; i++) {
            breaker.surge();
            assertEquals(Math.min(i, 3), breaker.getCount());
            assertEquals(i >= 3, breaker.isTripped());
        }
        breaker.reset();
        assertEquals(0, breaker.getCount());

        CircuitBreaker expiring = new CircuitBreaker(new CircuitBreaker.CircuitRating(2, 200L));
        expiring.surge();
        expiring.surge();
        expiring.surge();
        // After more than the 200 ms window the count falls back to 0, so one new surge gives 1
        // and no trip.
        Thread.sleep(250L);
        assertEquals(0, expiring.getCount());
        expiring.surge();
        assertEquals(1, expiring.getCount());
        assertFalse(expiring.isTripped());
    }

    /**
     * Returns the RetryException's cause; fail throws an AssertionError, which this catch does not
     * take, and the return after it only satisfies the compiler.
     */
    private static Throwable callExpectingFailure(Retryable<?> retryable) {
        try {
            retryable.call();
            fail("expected RetryException");
            return null;
        } catch (RetryException e) {
            return e.getCause();
        }
    }

    private static void assertInRange(long min, long max, long value) {
        assertTrue(value + " not in " + min + ".." + max, value >= min && value <= max);
    }
}
