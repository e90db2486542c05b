/*
 * Checks three collections. ValueMap holds single values through put and value sets through
 * putMulti. CompositeMap is keyed by an outer and an inner key. ValueList has a fixed capacity.
 * The expectations show ValueMap dropping null puts, ignoring duplicate multi-values while keeping
 * first-insertion order, and removing a key once its last value goes. get is refused for any
 * multi-valued key.
 */
package com.zoho.commons.ds.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** Multi-valued map, two-level map and fixed-capacity value list. */
public class ValueCollectionsTest {

	/**
	 * Guava's copyOf rejects null elements, so a null coming out of these iterators would fail the
	 * test.
	 */
	private static <T> List<T> list(Iterator<T> it) {
		return ImmutableList.copyOf(it);
	}

	@Test
	public void valueMapCompositeMapAndValueList() {
		ValueMap<String, Integer> vm = new ValueMap<>();
		vm.put("one", 1);
		// A null value is not stored, so containsKey("none") is false.
		vm.put("none", null);
		for (int v : new int[] {5, 3, 5, 9, 1, 7}) {
			vm.putMulti("many", v);
		}
		assertEquals(Integer.valueOf(1), vm.get("one"));
		assertFalse(vm.containsKey("none"));
		// The second 5 is ignored, and the values keep the order they were first added.
		assertEquals(Arrays.asList(5, 3, 9, 1, 7), list(vm.getMulti("many")));
		// An absent key gives an empty iterator, not null.
		assertEquals(Collections.emptyList(), list(vm.getMulti("absent")));
		assertTrue(vm.removeMulti("many", 9));
		vm.removeMulti("many", Arrays.asList(5, 1));
		assertEquals(Arrays.asList(3, 7), list(vm.getMulti("many")));
		vm.removeMulti("many", Arrays.asList(3, 7));
		// Removing the last two values removes the key itself.
		assertFalse(vm.containsKey("many"));

		CompositeMap<String, String, Integer> cm = new CompositeMap<>();
		cm.put("a", "x", 1);
		// The new inner key "y" returns the computed 2. The existing "x" returns its stored 1, not
		// 9.
		assertEquals(Integer.valueOf(2), cm.computeIfAbsent("a", "y", k -> 2));
		assertEquals(Integer.valueOf(1), cm.computeIfAbsent("a", "x", k -> 9));
		cm.put("b", "x", 3);
		// size counts outer keys, "a" and "b", although three entries are stored.
		assertEquals(2, cm.size());
		assertEquals(Integer.valueOf(2), cm.get("a", "y"));
		assertEquals(2, cm.getInnerMap("a").size());
		// An unknown outer key throws NullPointerException instead of returning null.
		assertThrows(NullPointerException.class, () -> cm.get("c", "x"));
		cm.clear();
		assertEquals(0, cm.size());

		ValueList<String> vl = new ValueList<>(2);
		vl.add("p");
		// The null add is skipped: after p, null and q the size is 2 and q sits at index 1.
		vl.add(null);
		vl.add("q");
		assertEquals(2, vl.size());
		assertEquals(1, vl.indexOf("q"));
		assertTrue(vl.contains("p"));
		assertEquals(Arrays.asList("p", "q"), list(vl.iterator()));
		RuntimeException full = assertThrows(RuntimeException.class, () -> vl.add("r"));
		// The capacity of 2 comes from the constructor.
		assertEquals("ValueList size is full [maxSize:2]", full.getMessage());
		vl.clear();
		assertTrue(vl.isEmpty());
	}

	@Test
	public void getRefusesEveryMultiValuedKey() {
		ValueMap<String, Integer> vm = new ValueMap<>();
		// Keys k2 to k5 hold 2 to 5 values each, and get must throw for every one of them.
		for (int n = 2; n <= 5; n++) {
			String key = "k" + n;
			for (int v = 1; v <= n; v++) {
				vm.putMulti(key, v);
			}
			assertThrows(key, RuntimeException.class, () -> vm.get(key));
		}
	}
}
