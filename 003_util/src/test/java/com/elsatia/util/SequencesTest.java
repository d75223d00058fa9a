/*
 * Tests file-backed integer sequences. Values are added inside a transaction that holds a lock
 * file, written to disk compactly as ranges under a window, and read back through a fresh
 * Sequences over the same folder. Every read and update here sits between beginTransaction and
 * endTransaction.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequencesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Drains the iterator into a list; callers hold a transaction while it runs.
	 */
	private static List<Integer> values(Sequence sequence) throws Exception {
		List<Integer> values = new ArrayList<Integer>();
		for (Iterator<Integer> it = sequence.getCurrentSequence(); it.hasNext();) {
			values.add(it.next());
		}
		return values;
	}

	@Test
	public void testTransactionStoresValuesAsRanges() throws Exception {
		Sequences sequences = new Sequences(tmp.getRoot());
		Sequence sequence = sequences.getSequence("seen.ids");
		// The dot is dropped from the name, both for lookup and for the file name seenids.seq
		// checked below.
		assertSame(sequence, sequences.getSequenceIfExists("seenids"));
		assertTrue(sequence.beginTransaction());
		// Values arrive unsorted and in two calls, and containsValue sees both before the
		// transaction ends.
		sequence.updateSequence(Arrays.asList(12, 0, 1, 2, 5, 6, 7));
		sequence.updateSequence(8);
		assertTrue(sequence.containsValue(6));
		assertFalse(sequence.containsValue(3));
		sequence.endTransaction();

		// window, 0, -1, 2, -5, 8, 12: a range cannot start at -0
		assertEquals(28, new File(tmp.getRoot(), "seenids.seq").length());
		Sequence reloaded = new Sequences(tmp.getRoot()).getAllSequences().get(0);
		reloaded.beginTransaction();
		assertEquals(Arrays.asList(0, 1, 2, 5, 6, 7, 8, 12), values(reloaded));
		reloaded.endTransaction();
	}

	@Test
	public void testLockIsHeldOnlyDuringTheTransaction() throws Exception {
		Sequence sequence = new Sequences(tmp.getRoot()).getSequence("locked");
		File lockFile = new File(tmp.getRoot(), "locked.seq.lck");
		// Runs twice to show a second transaction takes the lock again after the first released
		// it.
		for (int i = 0; i < 2; i++) {
			sequence.beginTransaction();
			try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
				// Within one JVM, tryLock on a file this process already locks throws
				// OverlappingFileLockException, which is how the held lock is detected.
				raf.getChannel().tryLock();
				fail("lock not held during the transaction");
			} catch (OverlappingFileLockException expected) {
			}
			sequence.updateSequence(i);
			sequence.endTransaction();
			try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
				FileLock lock = raf.getChannel().tryLock();
				assertNotNull(lock);
				lock.release();
			}
		}
	}

	@Test
	public void testResetAndWindow() throws Exception {
		Sequence sequence = new Sequences(tmp.getRoot()).getSequence("s");
		sequence.beginTransaction();
		sequence.updateSequence(Arrays.asList(5, 6, 7, 8, 9, 10));
		// reset(n) drops values below n: 5 keeps all six, 7 keeps 7 to 10, and 11 empties the
		// sequence.
		sequence.reset(5);
		assertEquals(6, values(sequence).size());
		sequence.reset(7);
		assertEquals(Arrays.asList(7, 8, 9, 10), values(sequence));
		sequence.reset(11);
		assertTrue(values(sequence).isEmpty());

		// the window is applied when written: only the last 5 values stay
		sequence.updateSequence(Arrays.asList(1, 2, 3, 10, 11, 12));
		// The highest value is 12, and 1, 2 and 3 lie more than 5 below it, so only 10, 11 and 12
		// survive the write.
		sequence.setWindowSize(5);
		sequence.endTransaction();
		sequence.beginTransaction();
		assertEquals(Arrays.asList(10, 11, 12), values(sequence));
		// The cleared state persists, so the next transaction reads nothing.
		sequence.clear();
		sequence.endTransaction();
		sequence.beginTransaction();
		assertTrue(values(sequence).isEmpty());
		sequence.endTransaction();
	}
}
