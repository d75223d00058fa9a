/*
 * Keeps one Counter per sanitized name, each backed by a file in a directory that is created at
 * construction and named after the counter with a .ctr suffix. getCounter normalizes the name,
 * returns the cached instance if there is one, and otherwise builds a CounterImpl and caches it
 * through CollectionUtil.putIfAbsent. A lazily created default instance over the working
 * directory's counter folder serves the static Counter methods.
 */
package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A container class for {@link Counter}s.
 */
public class Counters {

    static final String COUNTER_FILE_SUFFIX = ".ctr";
    static final File DEFAULT_COUNTER_DIR = new File(FileUtil.WORKING_DIR, "counter");

    /**
     * Cached Counter contents
     */
    private final ConcurrentMap<String, Counter> counters = new ConcurrentHashMap<>();
    private final File _counterDir;

    public Counters(File counterDir) throws FileNotFoundException {
        this._counterDir = counterDir;
        FileUtil.ensureDir(_counterDir);
    }

    public Counter getCounter(String counterName) throws IOException {
        return getCounter(counterName, Counter.DEFAULT_BATCH_SIZE);
    }

    public Counter getCounter(String counterName, int batchSize) throws IOException {
        // Every run of non-word characters is removed, so "order-id" and "orderid" share one
        // counter and one file.
        counterName = formatCounterName(counterName);
        Counter counter = counters.get(counterName);
        if (counter == null) {
            // The batch size is checked and used only when the counter is first created. Later
            // calls with a different size get the cached counter unchanged.
            if (batchSize < 1) {
                throw new IllegalArgumentException("batch size may not be < 1");
            }

            File counterFile = getCounterFile(counterName);
            counter = CollectionUtil.putIfAbsent(counters, counterName, new CounterImpl(counterFile, counterName, batchSize));
        }

        return counter;
    }

    /**
     * Only the in-memory cache is consulted, so a counter that exists only as a file returns null
     * here.
     */
    public Counter getCounterIfExists(String counterName) {
        return counters.get(formatCounterName(counterName));
    }

    private String formatCounterName(String counterName) {
        //remove any non-word characters
        return counterName.replaceAll("\\W+", "");
    }

    /**
     * Returns a default singleton instance which will be used by {@link Counter#getCounter(String)}
     *
     * @return the singleton instance. Will not be null
     */
    static Counters defaultInstance() {
        return DefaultCounters.INSTANCE;
    }

    /**
     * Because this is a nested holder class, the default directory is created only when
     * defaultInstance is first called. A failure to create it is rethrown unchecked from the
     * static initializer.
     */
    private static final class DefaultCounters {
        private static final Counters INSTANCE;

        static {
            try {
                INSTANCE = new Counters(DEFAULT_COUNTER_DIR);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private File getCounterFile(String formattedCounterName) {
        return new File(_counterDir, formattedCounterName + COUNTER_FILE_SUFFIX);
    }

    public List<Counter> getAllCounters() throws IOException {
        List<Counter> allCounters = new ArrayList<>();

        // Each file name without its extension goes through getCounter, so files not yet loaded
        // are turned into cached counters with the default batch size.
        for (File counterFile : FileUtil.listFiles(_counterDir, FileUtil.filterBySuffix(COUNTER_FILE_SUFFIX))) {
            allCounters.add(getCounter(FileUtil.getFilenameWithoutExtension(counterFile.getName())));
        }

        return allCounters;
    }

    public boolean counterExists(String counterName) {
        String formattedName = formatCounterName(counterName);
        // This checks the cache first and then falls back to the file, so it finds counters
        // persisted by earlier runs as well.
        return counters.containsKey(formattedName) || getCounterFile(formattedName).exists();
    }
}
