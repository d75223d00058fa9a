/*
 * Checks file-backed counters that reserve batches of values, storing in the counter's .ctr file
 * the first value beyond the current reservation. It also covers name normalization, lookups and
 * rejected input.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String fileText(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "US-ASCII");
	}

	@Test
	public void testBatchedCounterReservesRangesInItsFile() throws Exception {
		File dir = new File(tmp.getRoot(), "counters");
		Counter counter = new Counters(dir).getCounter("orders", 10);
		assertEquals(1, counter.next());
		assertEquals(2, counter.next());
		// With batch 10 the first reservation is 1 to 10; nextGroup(3) hands out 3, 4 and 5, so
		// the following next() returns 6.
		assertEquals(3, counter.nextGroup(3));
		assertEquals(6, counter.next());
		// the file holds the start of the next batch
		assertEquals("11", fileText(new File(dir, "orders.ctr")));
		// getCurrentCounter reports the stored batch end, 11, not the next value to be handed out.
		assertEquals(11, counter.getCurrentCounter());

		// a group larger than the batch reserves the whole group
		assertEquals(11, counter.nextGroup(25));
		// nextGroup(25) takes 11 to 35, so next() gives 36 and starts a fresh batch ending at 46.
		assertEquals(36, counter.next());
		assertEquals(46, counter.getCurrentCounter());

		// another instance continues after the reserved batch; the rest of it is skipped
		Counter reloaded = new Counters(dir).getCounter("orders");
		assertEquals(46, reloaded.next());
		assertEquals(47, reloaded.next());
		// Loaded without a batch size, this counter advances its file one value per call: 46, 47,
		// then 48.
		assertEquals(48, reloaded.getCurrentCounter());
	}

	@Test
	public void testUpdateAndReset() throws Exception {
		File dir = tmp.getRoot();
		Counter counter = new Counters(dir).getCounter("c", 5);
		counter.next();
		counter.updateCounter(100);
		assertEquals(100, counter.next());
		// updateCounter(100) drops the old batch; the next value is 100 and the file records 100 +
		// 5.
		assertEquals("105", fileText(new File(dir, "c.ctr")));

		// a file replaced on disk is read again after reset
		Files.write(new File(dir, "c.ctr").toPath(), "7".getBytes("US-ASCII"));
		// The in-memory batch still serves 101; the rewritten file is read only after reset.
		assertEquals(101, counter.next());
		counter.reset();
		assertEquals(7, counter.next());
	}

	@Test
	public void testNamesLookupsAndRejectedValues() throws Exception {
		Counters counters = new Counters(tmp.getRoot());
		Counter counter = counters.getCounter("my-counter #1", 3);
		// Dashes, spaces and '#' are stripped from the name, and lookups apply the same rule.
		assertEquals("mycounter1", counter.getName());
		assertSame(counter, counters.getCounter("mycounter1"));
		assertSame(counter, counters.getCounterIfExists("my counter 1"));
		assertNull(counters.getCounterIfExists("other"));
		assertFalse(counters.counterExists("other"));
		counter.next();
		assertTrue(new Counters(tmp.getRoot()).counterExists("mycounter1"));
		assertEquals("mycounter1", new Counters(tmp.getRoot()).getAllCounters().get(0).getName());

		try {
			counter.nextGroup(0);
			fail("group 0");
		} catch (IllegalArgumentException expected) {
		}
		try {
			counter.updateCounter(0);
			fail("value 0");
		} catch (IllegalArgumentException expected) {
		}
		try {
			counters.getCounter("fresh", 0);
			fail("batch 0");
		} catch (IllegalArgumentException expected) {
		}
		// The trailing space makes the stored number unparsable, so the first use fails with
		// NumberFormatException.
		Files.write(new File(tmp.getRoot(), "bad.ctr").toPath(), "12 ".getBytes("US-ASCII"));
		try {
			counters.getCounter("bad").next();
			fail("unreadable counter file");
		} catch (NumberFormatException expected) {
		}
	}
}
