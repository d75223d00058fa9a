package com.elsatia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Hands out numbers from batches reserved in a counter file. The unused remainder of a batch lives
 * only in memory, so after a restart those numbers are skipped, never reused.
 */
public class CounterImpl extends Counter {

    private static final int INITIAL_COUNT = 1;

    /**
     * Chosen once, when the class loads; setting the property later has no effect.
     */
    private static final Storage STORAGE = (Boolean.getBoolean(KEY_MULTI_PROCESS) ? new MultiProcessStorage() : new Storage());

    private final String _counterName;
    private final int _batchSize;
    private final File _counterFile;

    /**
     * Next number to hand out from the current batch.
     */
    private int _currentCount;
    /**
     * End of the current batch, exclusive. Both fields at 0 mean there is no batch, so the next
     * request reads the file.
     */
    private int _currentBatchEnd;

    protected CounterImpl(File counterFile, String counterName, int batchSize) {
        _counterName = counterName;
        _batchSize = batchSize;
        _counterFile = counterFile;
    }

    @Override
    protected synchronized int nextGroupImpl(int groupSize) throws IOException {
        if (groupSize < 1) {
            throw new IllegalArgumentException("group size may not be < 1");
        }

        // Example: a batch starting at 1 with size 10 has count 1 and end 11; nextGroup(3) returns
        // 1 and leaves count 4.
        if ((_currentCount + groupSize) <= _currentBatchEnd) {
            // requested group fits within current batch
            int current = _currentCount;
            _currentCount += groupSize;
            return current;
        }

        // new batch needed...
        int nextBatchSize = Math.max(_batchSize, groupSize);
        // Reserves max(batch, group) numbers. Example: batch size 10, group 25, file holds 40:
        // returns 40, the file becomes 65, and the batch covers 40 to 64.
        int current = STORAGE.nextBatch(_counterFile, nextBatchSize);

        // set counter info for new current batch
        _currentCount = current + groupSize; // next after current -- still enough for requested group
        // Any remainder of the previous batch is dropped, not merged.
        _currentBatchEnd = current + nextBatchSize;

        return current;
    }

    @Override
    public synchronized int getCurrentCounter() throws IOException {
        // Reads the file, not the cached batch, so with batches larger than 1 this is the start of
        // the next batch and can be ahead of what next() returns.
        return STORAGE.getCurrentCounter(_counterFile);
    }

    @Override
    public synchronized void updateCounter(int counterValue) throws IOException {
        // The file is written first; the cached batch is then cleared so the next request reads
        // the new value.
        STORAGE.updateCounter(_counterFile, counterValue);

        // reset our cached counter info as it is invalid now
        reset();
    }

    public String getName() {
        return _counterName;
    }

    public String toString() {
        return getName() + " in ( " + _counterFile + " ) ";
    }

    @Override
    public synchronized void reset() {
        // Zeros force the next request to reserve a fresh batch from the file.
        _currentBatchEnd = 0;
        _currentCount = 0;
    }

    /**
     * File access with no locking; only one process should use the files.
     */
    private static class Storage {

        /**
         * Returns the first number in the next batch of a given size.
         *
         * @param counterFile the counter that holds the next available batch
         * @param batchSize   the size of the batch being requested
         * @return the starting value in the next batch.
         * @throws java.io.IOException on I/O problem
         */
        public int nextBatch(File counterFile, int batchSize) throws IOException {
            RandomAccessFile raf = null;
            Object lock = null;
            try {
                raf = new RandomAccessFile(counterFile, "rw");
                // The lock is held until the file is closed; the base class returns null and takes
                // no lock.
                lock = acquireLock(raf);

                int currentCount = readCounter(raf);
                writeCounter(currentCount + batchSize, raf);
                // Closed explicitly so a failing close surfaces as an IOException; the quiet close
                // in finally handles the earlier error paths.
                raf.close();
                return currentCount;
            } finally {
                IOUtil.closeQuietly(raf);
            }
        }

        /**
         * Returns a lock appropriate to this Storage type.  Subclasses should override this to return a
         * new type.
         *
         * @param raf the file
         * @return the lock
         * @throws IOException on lock failure
         */
        protected Object acquireLock(RandomAccessFile raf) throws IOException {
            return null;
        }

        protected static int readCounter(RandomAccessFile raf) throws IOException {
            int length = (int) raf.length();
            // A new or empty file counts from 1; "rw" mode creates the file if it is missing.
            if (length == 0) {
                return INITIAL_COUNT;
            }

            byte[] fisBytes = new byte[length];
            raf.readFully(fisBytes);
            // The file holds a bare ASCII decimal number; any other content, including whitespace,
            // throws NumberFormatException.
            return Integer.parseInt(new String(fisBytes, StringUtil.ASCII_CHARSET));
        }

        private static void writeCounter(int newCount, RandomAccessFile raf) throws IOException {
            // Truncates first so a shorter number leaves no old digits behind, for example "99"
            // written over "100" would otherwise read as "990".
            raf.setLength(0);
            raf.seek(0);
            raf.write(String.valueOf(newCount).getBytes(StringUtil.ASCII_CHARSET));
            // Forced to disk before returning, so a reserved batch survives a JVM or system crash.
            raf.getChannel().force(true);
        }

        private int getCurrentCounter(File file) throws IOException {
            RandomAccessFile counterFile = null;
            Object lock = null;
            try {
                counterFile = new RandomAccessFile(file, "rw");
                lock = acquireLock(counterFile);
                return readCounter(counterFile);
            } finally {
                IOUtil.closeQuietly(counterFile);
            }
        }

        private void updateCounter(File file, int counterValue) throws IOException {
            // Values below 1 are rejected before the file is opened.
            if (counterValue < 1) {
                throw new IllegalArgumentException("Counter value must be >= 1");
            }

            RandomAccessFile counterFile = null;
            Object lock = null;
            try {
                counterFile = new RandomAccessFile(file, "rw");
                lock = acquireLock(counterFile);
                writeCounter(counterValue, counterFile);
            } finally {
                IOUtil.closeQuietly(counterFile);
            }
        }
    }

    private static class MultiProcessStorage extends Storage {

        private MultiProcessStorage() {
            super();
        }

        @Override
        protected Object acquireLock(RandomAccessFile raf) throws IOException {
            // Blocks until this process holds an exclusive lock on the whole file; closing the
            // file releases it.
            return raf.getChannel().lock();
        }
    }
}
