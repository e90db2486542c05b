/*
 * Runs the two BigListImpl classes, from the collection and ds packages, through the same edits as
 * an ArrayList reference. It expects equal contents both ways, equal hash codes and equal index
 * lookups. It also checks the DSUtil helpers of both packages: ranged arrays, sublists that are
 * independent copies, a size limit on ranged arrays, clones that do not share storage, null
 * printing, and the iterator rule for remove after add.
 */
package com.zoho.commons.ds.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.zoho.commons.ds.util.DSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

/** Both big lists behave as an ArrayList; ranged arrays and independent sub-lists. */
public class BigListTest {

	@Test
	public void bigListsActAsListsAndGiveRangedArraysAndSubLists() {
		// Both implementations go through identical steps, and ref is rebuilt on each pass.
		for (List<Integer> big : Arrays.<List<Integer>>asList(new BigListImpl<>(), new com.zoho.commons.ds.BigListImpl<>())) {
			List<Integer> ref = new ArrayList<>();
			for (int i = 0; i < 12000; i++) { // past the ten growing chunks (10230 slots) into the fixed ones
				big.add(i);
				ref.add(i);
			}
			// The edits reach both regions: an insert near the front, and a removal and a set
			// beyond 10230.
			big.add(5, -1);
			ref.add(5, -1);
			// Integer.valueOf selects remove(Object), which removes the value 100, not the element
			// at index 100.
			big.remove(Integer.valueOf(100));
			ref.remove(Integer.valueOf(100));
			big.remove(11000);
			ref.remove(11000);
			big.set(10300, 7);
			ref.set(10300, 7);
			assertEquals(ref, big);
			// Equality is checked both ways because each side runs its own equals.
			assertEquals(big, ref);
			assertEquals(ref.hashCode(), big.hashCode());
			assertEquals(ref.indexOf(7), big.indexOf(7));
			assertEquals(ref.lastIndexOf(7), big.lastIndexOf(7));

			// Indexes 10225..10240 straddle the 10230-slot boundary named at the loop, so the copy
			// spans two chunks.
			assertArrayEquals(ref.subList(10225, 10240).toArray(), DSUtil.getRangedArray(big, 10225, 10240));
			assertArrayEquals(ref.subList(10225, 10240).toArray(), com.zoho.commons.ds.DSUtil.getRangedArray(big, 10225, 10240));
			// getNewSubList returns a separate list: clearing it leaves big's size unchanged,
			// unlike a List.subList view.
			List<Integer> sub = DSUtil.getNewSubList(big, 100, 200);
			assertEquals(ref.subList(100, 200), sub);
			sub.clear();
			assertEquals(ref.size(), big.size());
		}
	}

	@Test
	public void rangeLimitCloneAndToString() throws Exception {
		List<Integer> large = new BigListImpl<>();
		for (int i = 0; i < 106711; i++) {
			large.add(i);
		}
		// A range of 106710 elements is accepted and one of 106711 throws.
		assertEquals(106710, DSUtil.getRangedArray(large, 0, 106710).length);
		assertThrows(RuntimeException.class, () -> DSUtil.getRangedArray(large, 0, 106711));
		List<Number> mixed = new BigListImpl<>(Arrays.<Number>asList(1, 2.5));
		// The array keeps both an Integer and a Double element.
		assertArrayEquals(new Number[] {1, 2.5}, DSUtil.getRangedArray(mixed, 0, 2));
		assertArrayEquals(new Number[] {1, 2.5}, com.zoho.commons.ds.DSUtil.getRangedArray(mixed, 0, 2));
		assertEquals(0, DSUtil.getRangedArray(new BigListImpl<>(), 0, 0).length);
		assertEquals(0, com.zoho.commons.ds.DSUtil.getRangedArray(new BigListImpl<>(), 0, 0).length);

		BigListImpl<Integer> nested = new BigListImpl<>(Arrays.asList(1, 2));
		com.zoho.commons.ds.BigListImpl<Integer> flat = new com.zoho.commons.ds.BigListImpl<>(Arrays.asList(1, 2));
		// clone returns Object, hence the unchecked cast.
		@SuppressWarnings("unchecked")
		List<Integer> nestedClone = (List<Integer>) nested.clone();
		@SuppressWarnings("unchecked")
		List<Integer> flatClone = (List<Integer>) flat.clone();
		nestedClone.add(3);
		flatClone.add(3);
		// 3 went only into the clones, so the originals must not contain it.
		assertFalse(nested.contains(3));
		assertFalse(flat.contains(3));
		assertEquals(Arrays.asList(1, 2, 3), nestedClone);
		assertEquals(Arrays.asList(1, 2, 3), flatClone);

		nested.add(null);
		flat.add(null);
		// Both implementations print a null element as "null".
		assertEquals("[1, 2, null]", nested.toString());
		assertEquals("[1, 2, null]", flat.toString());
	}

	@Test
	public void iteratorRemoveAfterAddIsRefused() {
		for (List<Integer> big : Arrays.<List<Integer>>asList(new BigListImpl<>(Arrays.asList(1, 2)), new com.zoho.commons.ds.BigListImpl<>(Arrays.asList(1, 2)))) {
			ListIterator<Integer> it = big.listIterator();
			it.next();
			it.add(9);
			// Following the ListIterator contract, remove right after add throws
			// IllegalStateException, and 9 stays inserted after 1.
			assertThrows(IllegalStateException.class, it::remove);
			assertEquals(Arrays.asList(1, 9, 2), big);
		}
	}
}
