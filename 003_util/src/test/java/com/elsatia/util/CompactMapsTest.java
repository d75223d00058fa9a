/*
 * Tests compact map types through the Map contract. SmallMap is checked in its empty, single and
 * multi-entry states, including a null key, and LinkedSmallMap must keep insertion order across
 * clone and serialization. SimpleCache evicts in access order or insertion order, and
 * InternedObjectManager hands out one canonical instance while letting unused ones be collected.
 */
package com.elsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CompactMapsTest {

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(object);
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void testSmallMapActsAsAMapInEachState() throws Exception {
		SmallMap<String, Integer> map = new SmallMap<String, Integer>();
		assertNull(map.put("a", 1));
		assertEquals(Integer.valueOf(1), map.put("a", 2));
		assertEquals(Collections.singletonMap("a", 2), map);
		// hashCode must equal that of any equal map, here a singleton map.
		assertEquals(Collections.singletonMap("a", 2).hashCode(), map.hashCode());
		assertFalse(map.containsValue(null));
		map.put("b", 3);
		// A null key is accepted and counted as an ordinary entry, making three.
		map.put(null, 4);
		Map<String, Integer> expected = new HashMap<String, Integer>(map);
		assertEquals(3, expected.size());
		assertEquals(expected, map);
		assertEquals(map, expected);
		assertEquals(Integer.valueOf(4), map.get(null));

		SmallMap<String, Integer> copy = map.clone();
		copy.put("c", 5);
		// The clone is independent: adding "c" to it leaves the original at three entries.
		assertEquals(3, map.size());
		// Serialization is checked in each state: empty, one entry, and several.
		for (Map<String, Integer> m : Arrays.<Map<String, Integer>>asList(new SmallMap<String, Integer>(),
				new SmallMap<String, Integer>("k", 1), map)) {
			assertEquals(m, roundTrip(m));
		}

		assertEquals(Integer.valueOf(3), map.remove("b"));
		assertEquals(Integer.valueOf(2), map.remove("a"));
		assertEquals(Integer.valueOf(4), map.remove(null));
		assertTrue(map.isEmpty());
		assertTrue(SmallMap.create(1) instanceof SmallMap);
		// create returns a SmallMap for a capacity of 1 but a HashMap when copying the three-entry
		// map.
		assertTrue(SmallMap.create(expected) instanceof HashMap);
	}

	@Test
	public void testLinkedSmallMapKeepsInsertionOrder() throws Exception {
		LinkedSmallMap<String, Integer> map = new LinkedSmallMap<String, Integer>();
		List<String> keys = Arrays.asList("z", "y", "x", "w");
		for (String key : keys) {
			map.put(key, key.length());
		}
		assertEquals(keys, new ArrayList<String>(map.keySet()));
		assertEquals(keys, new ArrayList<String>(map.clone().keySet()));
		LinkedSmallMap<String, Integer> back = roundTrip(map);
		assertEquals(keys, new ArrayList<String>(back.keySet()));
		back.put("v", 1);
		// An entry added after deserialization goes to the end, at index 4.
		assertEquals("v", new ArrayList<String>(back.keySet()).get(4));
		assertTrue(LinkedSmallMap.create(2) instanceof LinkedHashMap);
	}

	@Test
	public void testSimpleCacheEvictsEldestEntry() {
		final List<String> evicted = new ArrayList<String>();
		// Capacity 2 in access order: put a, put b, then get a makes b the eldest, so putting c
		// evicts b and leaves [a, c]; removing reports the evicted entry.
		SimpleCache<String, Integer> lru = new SimpleCache<String, Integer>(2, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void removing(Map.Entry<String, Integer> e) {
				evicted.add(e.getKey());
			}
		};
		// Without access order the get has no effect, so putting c evicts a, leaving [b, c].
		SimpleCache<String, Integer> fifo = new SimpleCache<String, Integer>(2);
		for (SimpleCache<String, Integer> cache : Arrays.asList(lru, fifo)) {
			cache.put("a", 1);
			cache.put("b", 2);
			cache.get("a");
			cache.put("c", 3);
		}
		assertEquals(Arrays.asList("a", "c"), new ArrayList<String>(lru.keySet()));
		assertEquals(Arrays.asList("b"), evicted);
		assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(fifo.keySet()));

		Set<String> set = new SimpleCache<String, Boolean>(2).asSet();
		// The set view of a two-entry cache keeps only the last two of three additions.
		set.addAll(Arrays.asList("1", "2", "3"));
		assertEquals(Arrays.asList("2", "3"), new ArrayList<String>(set));
		try {
			// asSet is refused once the cache already holds entries.
			fifo.asSet();
			fail("asSet on a filled cache");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void testInternedObjectManagerKeepsOneInstanceWeakly() throws Exception {
		InternedObjectManager<String> manager = new InternedObjectManager<String>();
		String first = new String("value");
		assertSame(first, manager.intern(first));
		assertSame(first, manager.intern(new String("value")));
		assertNull(manager.intern(null));
		for (int i = 0; i < 20; i++) {
			manager.intern(new String("dropped" + i));
		}
		// One System.gc call does not guarantee collection, so the loop retries for up to about
		// one second until only the strongly held "value" remains.
		for (int i = 0; i < 50 && manager.size() > 1; i++) {
			System.gc();
			Thread.sleep(20);
			manager.expungeStaleEntries();
		}
		assertEquals(1, manager.size());
		assertSame(first, manager.intern(new String("value")));
	}
}
