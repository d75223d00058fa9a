/*
 * Covers the number and unit helpers: byte sizes and time intervals in text, lenient conversions
 * with defaults, range clamping, BigDecimal zero stripping, time zone offset labels, running
 * statistics and signed fields. The conversion methods with a default argument fall back to it for
 * blank or unparsable text. Their one-argument forms give null for blank text and throw for bad
 * text. Running statistics are checked by merging two accumulators and by rebuilding one from its
 * count, total and variance sum. Signed fields are checked in both directions, with a round trip
 * over -19 to 19.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Numbers, byte and time units, time zones, running statistics and signed fields.
 */
public class NumberUtilTest {

    /**
     * The mixed-case constant shows how the enum lookups treat case.
     */
    private enum Color { RED, Green }

    @Test
    public void testParsesAndFormatsSizesAndIntervals() {
        // The text is trimmed and the unit case-insensitive; a megabyte is 1024 × 1024 bytes.
        long size = ByteUnit.parseByteUnit(" 2 mb ");
        assertEquals(2L * 1024 * 1024, size);
        assertEquals("2 MB", ByteUnit.format(size));
        assertEquals(3072L, ByteUnit.parseByteUnit("3k"));
        assertEquals(7L, ByteUnit.parseByteUnit("7"));
        // Formatting truncates to whole units: 1536 bytes is 1.5 KB, shown as "1 KB".
        assertEquals("1 KB", ByteUnit.format(1536));
        // Values below one unit are printed with no unit.
        assertEquals("1023", ByteUnit.format(1023));
        assertEquals("5 GB", ByteUnit.format(ByteUnit.GB(5)));
        assertEquals(ByteUnit.TB(1), ByteUnit.byteSize(1, "tb"));

        long interval = TimeIntervalUnit.parseTimeInterval("5m");
        // 5 × 60 × 1000 ms = 300000.
        assertEquals(300000L, interval);
        assertEquals("5 M", TimeIntervalUnit.format(interval));
        // "ms" means milliseconds, while a bare "m" means minutes.
        assertEquals(5L, TimeIntervalUnit.parseTimeInterval("5 ms"));
        assertEquals(7L, TimeIntervalUnit.parseTimeInterval("7"));
        // 90000 ms is 1.5 minutes, truncated to "1 M".
        assertEquals("1 M", TimeIntervalUnit.format(90000));
        assertEquals("3 D", TimeIntervalUnit.format(TimeIntervalUnit.D(3) + 5));
        assertEquals("999", TimeIntervalUnit.format(999));
        // The result saturates at Long.MAX_VALUE instead of overflowing.
        assertEquals(Long.MAX_VALUE, TimeIntervalUnit.D(Long.MAX_VALUE / 2));

        // An unknown unit, a negative number and a fraction are all rejected.
        for (String bad : new String[] {"2 xb", "-1k", "1.5m"}) {
            try {
                ByteUnit.parseByteUnit(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            TimeIntervalUnit.parseTimeInterval("5 MS");
            fail("upper-case MS accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testNumberConversionsAndRanges() {
        assertEquals(Integer.valueOf(12), NumberUtil.toInteger(" 12 "));
        assertNull(NumberUtil.toLong(" "));
        // 2147483648 is one past Integer.MAX_VALUE, so the default 3 is returned.
        assertEquals(3, NumberUtil.toInteger("2147483648", 3));
        // "1.0" is not a whole number in long form, so the default is used.
        assertEquals(4L, NumberUtil.toLong("1.0", 4L));
        assertEquals(2.5, NumberUtil.toDouble("1,5", 2.5), 0.0);
        // Anything other than a true value gives FALSE rather than null.
        assertEquals(Boolean.FALSE, NumberUtil.toBoolean("yes"));
        assertTrue(NumberUtil.toBoolean(" ", true));
        try {
            NumberUtil.toLong("x");
            fail("bad long parsed");
        } catch (NumberFormatException expected) {
        }

        // Clamped to the upper bound.
        assertEquals(10, NumberUtil.toIntRange(20, 0, 10));
        // A null number gives the lower bound.
        assertEquals(0, NumberUtil.toIntRange((Number) null, 0, 10));
        // 4.7 is truncated to 4, not rounded.
        assertEquals(4L, NumberUtil.toLongRange(4.7, 0, 10));
        // NaN passes through unclamped.
        assertTrue(Double.isNaN(NumberUtil.toDoubleRange(Double.NaN, 0, 1)));

        // The enum lookup trims and ignores case, while isInEnum below needs an exact name.
        assertEquals(Color.RED, NumberUtil.toEnum(Color.class, " red "));
        assertEquals(Color.Green, NumberUtil.toEnum(Color.class, "Green"));
        assertEquals(Color.RED, NumberUtil.toEnum(Color.class, "blue", Color.RED));
        assertTrue(NumberUtil.isInEnum("RED", Color.class));
        assertFalse(NumberUtil.isInEnum("red", Color.class));

        // 1200.0 becomes "1200" in plain form, not the exponent form "1.2E+3".
        assertEquals("1200", NumberUtil.stripTrailingDecimalZeros(new BigDecimal("1200.0")).toPlainString());
        assertEquals(new BigDecimal("12.34"), NumberUtil.stripTrailingDecimalZeros(new BigDecimal("12.3400")));
        // BigDecimal.equals compares scale too, so 0.00 must come back with scale 0.
        assertEquals(BigDecimal.ZERO, NumberUtil.stripTrailingDecimalZeros(new BigDecimal("0.00")));
    }

    @Test
    public void testTimeZoneNamesAndOffsets() {
        assertTrue(TimeZoneUtil.returnTimeZoneNameAndOffset("Asia/Kolkata").startsWith("(UTC+05:30) "));
        assertEquals("(UTC+05:45)", TimeZoneUtil.returnTimeZoneOffset("Asia/Kathmandu"));
        assertEquals("(UTC-09:30)", TimeZoneUtil.returnTimeZoneOffset("Pacific/Marquesas"));
        assertEquals("(UTC+00:00)", TimeZoneUtil.returnTimeZoneOffset(TimeZoneUtil.UTC));
        // An unknown zone ID is returned unchanged rather than rejected.
        assertEquals("Bogus/Zone", TimeZoneUtil.returnTimeZoneOffset("Bogus/Zone"));
        assertEquals("Bogus/Zone", TimeZoneUtil.returnTimeZoneNameAndOffset("Bogus/Zone"));
        assertTrue(TimeZoneUtil.isValidTimeZoneId("gmt"));
        assertTrue(TimeZoneUtil.isValidTimeZoneId("Europe/Paris"));
        assertTrue(TimeZoneUtil.isInvalidTimeZoneId("Mars/Olympus"));
    }

    @Test
    public void testRunningStatsAddAndMerge() {
        RunningStats low = new RunningStats();
        low.add(2);
        low.add(4);
        RunningStats high = new RunningStats();
        high.add(6);
        high.add(8);
        low.add(high);
        // Values 2, 4, 6, 8: count 4, total 20, mean 5, squared deviations 9 + 1 + 1 + 9 = 20,
        // unbiased variance 20 / 3, biased variance 20 / 4 = 5.
        assertEquals(4, low.getCount());
        assertEquals(20L, low.getTotal());
        assertEquals(5.0, low.getMean(), 1e-9);
        assertEquals(20.0, low.getRunningVarianceSum(), 1e-9);
        assertEquals(20.0 / 3, low.getUnbiasedVariance(), 1e-9);
        assertEquals(Math.sqrt(5.0), low.getBiasedStandardDeviation(), 1e-9);

        // Rebuilt from count, total and variance sum; adding 10 gives 2..10: mean 6, squared
        // deviations 16 + 4 + 0 + 4 + 16 = 40, and 40 / 4 = 10.
        RunningStats restored = new RunningStats(low.getCount(), low.getTotal(), low.getRunningVarianceSum());
        restored.add(10);
        assertEquals(6.0, restored.getMean(), 1e-9);
        assertEquals(10.0, restored.getUnbiasedVariance(), 1e-9);

        RunningStats empty = new RunningStats();
        RunningStats single = new RunningStats();
        single.add(7);
        // Merging into an empty accumulator copies 7; the null and empty merges change nothing;
        // with 9 added the mean is 8 and the variance (1 + 1) / 1 = 2.
        empty.add(single);
        empty.add((RunningStats) null);
        empty.add(new RunningStats());
        empty.add(9);
        assertEquals(8.0, empty.getMean(), 1e-9);
        assertEquals(2.0, empty.getUnbiasedVariance(), 1e-9);
        assertEquals(0.0, single.getBiasedVariance(), 0.0);
    }

    @Test
    public void testSignedFieldsBothWays() {
        // Zero-padded to width 5, and the last digit 3 of a positive number becomes C.
        assertEquals("0012C", SignedFieldConverter.convertToSignedField("123", 5));
        assertEquals("123", SignedFieldConverter.convertFromSignedField("0012C"));
        // For -123 the last digit 3 becomes L, which carries the minus sign.
        assertEquals("12L", SignedFieldConverter.convertToSignedField("-123"));
        assertEquals("-123", SignedFieldConverter.convertFromSignedField("12L"));
        // The decimal point is dropped, so "12.30" becomes 1230, and the final 0 of a positive
        // number becomes "{".
        assertEquals("123{", SignedFieldConverter.convertToSignedField("12.30"));
        assertEquals("{", SignedFieldConverter.convertToSignedField("0"));
        // "}" is a negative final 0, so "9}" reads back as -90.
        assertEquals("-90", SignedFieldConverter.convertFromSignedField("9}"));
        // 30 million with two decimals is past the int range
        assertEquals("300000000{", SignedFieldConverter.convertToSignedField("30000000.00"));
        // Text whose last character is a plain digit comes back unchanged.
        assertEquals("123", SignedFieldConverter.convertFromSignedField("123"));
        assertNull(SignedFieldConverter.convertFromSignedField(null));
        // -19 to 19 puts every final digit 0 to 9 in both signs through the round trip.
        for (int i = -19; i <= 19; i++) {
            assertEquals(String.valueOf(i), SignedFieldConverter.convertFromSignedField(SignedFieldConverter.convertToSignedField(String.valueOf(i))));
        }
    }
}
