/*
 * Checks Counters and Counter. A counter reserves a batch of numbers by writing the next
 * unreserved value to a per-name .ctr file in the directory, then hands numbers out from memory. A
 * new Counters over the same directory continues after the reserved range.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Counting through 001's own Counter and Counters. */
public class CounterCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testBatchesAreReservedInTheFile() throws Exception {
		File dir = new File(tmp.getRoot(), "ctr");
		Counters counters = new Counters(dir);
		// The name jobs-a! is stored as jobsa, and 10 is the batch size, so numbers 1 to 10 are
		// reserved first.
		Counter jobs = counters.getCounter("jobs-a!", 10);
		assertEquals(1, jobs.next());
		assertEquals(2, jobs.next());
		assertEquals(3, jobs.nextGroup(3));
		assertEquals(6, jobs.next());
		// After 1, 2, the group 3 to 5, and 6, all still within the first batch, the file holds
		// 11, the first unreserved number.
		assertEquals("11", new String(Files.readAllBytes(new File(dir, "jobsa.ctr").toPath()), "US-ASCII"));
		// The normalized name returns the same instance, and the size 99 has no effect on it.
		assertSame(jobs, counters.getCounter("jobsa", 99));

		Counter again = new Counters(dir).getCounter("jobsa");
		assertEquals(11, again.next());
		// A group of 15 is larger than the batch size; it still starts at 12, and the next single
		// number is 12 + 15 = 27.
		assertEquals(12, again.nextGroup(15));
		assertEquals(27, again.next());
	}

	@Test
	public void testSizesBelowOneAreRejected() throws Exception {
		Counters counters = new Counters(tmp.getRoot());
		try {
			counters.getCounter("bad", 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			counters.getCounter("good").nextGroup(0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
