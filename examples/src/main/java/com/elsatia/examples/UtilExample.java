/*
 * Exercises the utility library in four independent steps that share only stdout. First it parses
 * a byte size and a time interval from Properties text and formats both back. Next it stores the
 * settings, including a list value, atomically to a temporary file and loads them back. It then
 * keeps running statistics over four response times. Finally it converts a negative amount to a
 * signed field and back. The temporary file is deleted in a finally block, so it is removed even
 * when storing or loading throws.
 */
package com.elsatia.examples;

import com.elsatia.util.ByteUnit;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.RunningStats;
import com.elsatia.util.SignedFieldConverter;
import com.elsatia.util.TimeIntervalUnit;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Example of the utility library: reads sizes and intervals from settings text, stores the
 * settings atomically and loads them back, keeps running statistics of some response times and
 * converts a balance to and from a mainframe signed field.
 */
public class UtilExample {

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("cache.size", "64 mb");
        settings.setProperty("cache.ttl", "15m");
        // The list is stored under the single key hosts, and getListProperty reads it back from
        // the loaded copy below.
        PropertyUtil.setListProperty(settings, "hosts", Arrays.asList("alpha", "beta"));

        long cacheBytes = ByteUnit.parseByteUnit(settings.getProperty("cache.size"));
        long ttlMillis = TimeIntervalUnit.parseTimeInterval(settings.getProperty("cache.ttl"));
        // Each value is printed twice: as the parsed number, and as the text that format makes
        // from that number.
        System.out.println("cache: " + cacheBytes + " bytes (" + ByteUnit.format(cacheBytes) + "), ttl "
                + ttlMillis + " ms (" + TimeIntervalUnit.format(ttlMillis) + ")");

        File file = File.createTempFile("util-example", ".properties");
        try {
            // The file comes from createTempFile, so it already exists when storeAtomic writes
            // over it.
            PropertyUtil.storeAtomic(file, settings, "example settings");
            Properties loaded = PropertyUtil.load(file);
            List<String> hosts = PropertyUtil.getListProperty(loaded, "hosts");
            System.out.println("stored and loaded " + loaded.size() + " settings, hosts " + hosts);
        } finally {
            file.delete();
        }

        RunningStats stats = new RunningStats();
        // The four samples sum to 468, which gives a mean of 117.00. Their deviations from that
        // mean are 3, -22, 26 and -7, whose squares sum to 1218. Dividing 1218 by n-1 = 3 gives
        // 406, and the square root of 406 is a standard deviation near 20.15.
        for (long millis : new long[] {120, 95, 143, 110}) {
            stats.add(millis);
        }
        System.out.printf("response times: count %d, mean %.2f ms, std dev %.2f ms%n",
                stats.getCount(), stats.getMean(), stats.getUnbiasedStandardDeviation());

        // The result goes straight back into convertFromSignedField, so the printed line shows the
        // round trip of the same amount.
        String signed = SignedFieldConverter.convertToSignedField("-1234.50", 10);
        System.out.println("balance -1234.50 as signed field: " + signed + ", back: "
                + SignedFieldConverter.convertFromSignedField(signed) + " (two implied decimals)");
    }
}
