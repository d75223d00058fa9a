/*
 * Checks IntegerSet against the JDK's HashSet and TreeSet. One test covers a single set:
 * duplicates, values on both sides of zero, removal through the iterator, clone, serialization and
 * the empty case. The other runs 400 seeded random rounds of bulk operations. In those rounds the
 * helpers fill and subset build an IntegerSet and a TreeSet holding the same values, so every
 * IntegerSet result can be compared with the plain set's answer.
 */
package com.elsatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class IntegerSetTest {

	@Test
	public void testHoldsValuesOnBothSidesOfTheOffset() throws Exception {
		// The duplicate 5 is dropped, which leaves three values.
		IntegerSet set = new IntegerSet(Arrays.asList(5, 9000, -3, 5));
		assertEquals(3, set.size());
		assertEquals(-3, set.getFirstInt());
		assertEquals(9000, set.getLastInt());
		assertArrayEquals(new int[] { -3, 5, 9000 }, set.toIntArray());
		// A Long 5 is not equal to an Integer 5, so it is not found.
		assertFalse(set.contains(5L));
		assertFalse(set.contains(null));
		assertTrue(set.equals(new HashSet<Integer>(Arrays.asList(-3, 5, 9000))));
		// The hash must match that of a HashSet with the same elements, so mixed-type set
		// comparisons stay consistent.
		assertEquals(new HashSet<Integer>(set).hashCode(), set.hashCode());

		for (Iterator<Integer> it = set.iterator(); it.hasNext();) {
			if (it.next() == 5) {
				it.remove();
			}
		}
		assertEquals(new TreeSet<Integer>(Arrays.asList(-3, 9000)), new TreeSet<Integer>(set));
		// The clone is independent: adding to it leaves the source without 1.
		IntegerSet copy = set.clone();
		copy.add(1);
		assertFalse(set.contains(1));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(set);
		assertEquals(set, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

		try {
			new IntegerSet().getFirstInt();
			fail("empty set");
		} catch (NoSuchElementException expected) {
		}
	}

	/** Bulk operations on sets of different offsets and sizes, both below and above the shift threshold. */
	@Test
	public void testBulkOperationsMatchAPlainSet() {
		// The fixed seed makes every round reproducible, and msg names the round that failed.
		Random random = new Random(7);
		for (int round = 0; round < 400; round++) {
			Set<Integer> plain1 = new TreeSet<Integer>();
			Set<Integer> plain2 = new TreeSet<Integer>();
			IntegerSet set1 = fill(random, plain1);
			// Every third round, set2 is drawn from set1's own values; when that round is also
			// even (every sixth round) it holds all of them and so equals set1.
			IntegerSet set2 = round % 3 == 0 ? subset(random, plain1, plain2, round % 2 == 0) : fill(random, plain2);
			String msg = "round " + round;

			assertEquals(msg, plain1.equals(plain2), set1.equals(set2));
			assertEquals(msg, plain1.containsAll(plain2), set1.containsAll(set2));
			Set<Integer> common = new HashSet<Integer>(plain1);
			common.retainAll(plain2);
			assertEquals(msg, !common.isEmpty(), set1.containsAny(set2));

			IntegerSet removed = set1.clone();
			Set<Integer> plainRemoved = new TreeSet<Integer>(plain1);
			assertEquals(msg, plainRemoved.removeAll(plain2), removed.removeAll(set2));
			assertEquals(msg, plainRemoved, new TreeSet<Integer>(removed));

			IntegerSet added = set1.clone();
			Set<Integer> plainAdded = new TreeSet<Integer>(plain1);
			assertEquals(msg, plainAdded.addAll(plain2), added.addAll(set2));
			assertEquals(msg, plainAdded, new TreeSet<Integer>(added));

			// the operands stay unchanged
			assertEquals(msg, plain1, new TreeSet<Integer>(set1));
			assertEquals(msg, plain2, new TreeSet<Integer>(set2));
		}
	}

	private static IntegerSet fill(Random random, Set<Integer> plain) {
		IntegerSet set = new IntegerSet();
		// base lies in -20000..19999 and span in 1..15000, so each set holds up to 299 values near
		// base; nextInt(300) can be 0, which also gives empty sets.
		int base = random.nextInt(40000) - 20000;
		int span = 1 + random.nextInt(15000);
		for (int i = random.nextInt(300); i > 0; i--) {
			int value = base + random.nextInt(span);
			set.add(value);
			plain.add(value);
		}
		return set;
	}

	private static IntegerSet subset(Random random, Set<Integer> from, Set<Integer> plain, boolean all) {
		IntegerSet set = new IntegerSet();
		for (Integer value : from) {
			// Keeps each value with chance 3 in 4 unless all is set.
			if (all || random.nextInt(4) > 0) {
				set.add(value);
				plain.add(value);
			}
		}
		return set;
	}
}
