package com.elsatia.util;

import java.io.IOException;

/**
 * Represents a persistent counter. Retrieval of the current counter value is assured
 * to be correct regardless of a failure of the JVM.
 * <p>
 * Increments of counter values are returned as batches of size 1 by default. You can increase this
 * value by setting the Counter to a different batch size as follows:
 * <br><code>Counter.getCounter("myCtr", 25);</code><br/>
 * This allows you to set the counter up to use batches of 25 items at a time when calling <code>Counter.next()</code>.
 * <p>
 * You can also explicitly request a specific number of counters:
 * <br><code>Counter.getCounter("myCtr").nextGroup(100);</code><br/>
 * This will return an index starting at the current counter and resetting the counter to the next number after the 100 items.
 */
public abstract class Counter {

    /**
     * System property that enables file locking of counter files so that they can be shared by multiple processes.
     */
    public static final String KEY_MULTI_PROCESS = "com.elsatia.util.counter.multiProcess";

    /**
     * The default size of batches retrieved from the counter.
     */
    public static final int DEFAULT_BATCH_SIZE = 1;

    /**
     * Protected c'tor
     */
    protected Counter() {
    }


    /**
     * Gets the counter with the given name. The first counter will be the number given when the counter is initialized. Currently,
     * this is defaulted to 1. Since this starts new at counter initialization (e.g. empty counter file or none exists),
     * if you need to keep this counter across programs, you should ALWAYS keep a backup of your counter file.
     *
     * @param counterName the name of the counter
     * @return a Counter that gives access to the next index of this counter
     * @throws java.io.IOException on I/O problem
     */
    public static Counter getCounter(String counterName) throws IOException {
        // Uses the shared default Counters, whose files are kept in the "counter" directory under
        // FileUtil.WORKING_DIR.
        return Counters.defaultInstance().getCounter(counterName);
    }

    /**
     * Determines if the counter exists, either as a cached counter or as a counter file. If this method returns
     * false, the counter may still be created by another thread afterwards.
     *
     * @param counterName the name of the counter
     * @return true if this counter exists, false otherwise
     */
    public static boolean counterExists(String counterName) {
        // Also true when only the counter file exists and no counter with that name has been
        // loaded yet in this JVM.
        return Counters.defaultInstance().counterExists(counterName);
    }

    /**
     * Gets the counter with the given name using the batch size provided.  The first counter will be the number given
     * when the counter is initialized.
     *
     * @param counterName the name of the counter
     * @param batchSize   the size of the counter batch
     * @return a Counter that gives access to the next index of this counter
     * @throws java.io.IOException on I/O problem
     */
    public static Counter getCounter(String counterName, int batchSize) throws IOException {
        // The batch size applies only when this name is first loaded in the default Counters; a
        // counter already cached keeps its own batch size and is returned as is.
        return Counters.defaultInstance().getCounter(counterName, batchSize);
    }

    /**
     * Gets the next counter. At initialization, this is defaulted to 1.
     *
     * @return the next counter in the sequence
     * @throws java.io.IOException on I/O problem
     */
    public synchronized int next() throws IOException {
        // Same as a group of one.
        return nextGroup(1);
    }

    /**
     * Gets the next counter as a specified group size. Groups will start at the current counter and increase by the
     * specified group size. To reset, you can purge the file while the application is not running, or update using the
     * {@link #updateCounter(int)} method.
     *
     * @param groupSize the group size (must be >= 1)
     * @return the next counter group
     * @throws java.io.IOException on I/O problem
     */
    public synchronized int nextGroup(int groupSize) throws IOException {
        // Held on this counter, so callers in one JVM get separate ranges. For example, if the
        // current value is 5, nextGroup(3) returns 5 and the next call starts at 8.
        return nextGroupImpl(groupSize);
    }

    /**
     * Gets the next counter group implementation. This is called while holding this counter's lock. Implementations
     * are responsible for validating the group size.
     *
     * @param groupSize the number of counters in a group to generate if no cached counter value is available
     * @return the next counter in the sequence
     * @throws java.io.IOException on I/O problem
     */
    protected abstract int nextGroupImpl(int groupSize) throws IOException;

    /**
     * Updates a counter and sets the value to the given one.
     *
     * @param counterValue the new counter value. This has to be greater than zero.
     * @throws IOException on I/O problem
     */
    public abstract void updateCounter(int counterValue) throws IOException;

    /**
     * Gets the current counter (i.e. the counter that will be used next).
     *
     * @return the current counter value without actually incrementing the counter
     * @throws java.io.IOException on I/O problem
     */
    public abstract int getCurrentCounter() throws IOException;

    /**
     * Gets the name of this Counter
     *
     * @return the name of this counter
     */
    public abstract String getName();

    /**
     * Resets the counter by purging the cache of stored counter values. This will force the counter
     * next {@link #next()} call or {@link #nextGroup(int)} call to re-read the counter value from the
     * persistent store. This is primarily useful if the counter file has been replaced on disk while
     * this counter is running.
     */
    public abstract void reset();
}
