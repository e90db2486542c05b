/*
 * Drives four relation kinds through add, get, removeForRef and remove, then an ordered
 * many-to-many with positional add and move. In one-to-one and many-to-one, a later add for the
 * same base replaces the earlier ref. In the to-many kinds, it adds to the base's set. get returns
 * null for an unknown or removed base.
 */
package com.zoho.commons.ds.relation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.zoho.commons.exception.DataProcessRuntimeException;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/** Relation bookkeeping, one/many to one/many and ordered. */
public class RelationTest {

	/**
	 * Collects into a set so the assertions ignore order.
	 */
	private static Object set(Iterator<?> it) {
		return ImmutableSet.copyOf(it);
	}

	@Test
	public void relationsTrackRefsPerBase() {
		for (Relation<String, Integer> r : Arrays.<Relation<String, Integer>>asList(new OneToOneRelation<>(), new ManyToOneRelation<>())) {
			r.add("a", 1);
			r.add("b", 2);
			// This replaces ref 1, so base "a" then yields only 3.
			r.add("a", 3);
			assertEquals(ImmutableSet.of(3), set(r.get("a")));
			r.removeForRef(2);
			// Removing the only ref of "b" removes the base too, so get returns null.
			assertNull(r.get("b"));
			r.remove("a");
			assertNull(r.get("a"));
		}
		OneToManyRelation<String, Integer> oneToMany = new OneToManyRelation<>();
		ManyToManyRelation<String, Integer> manyToMany = new ManyToManyRelation<>();
		for (Relation<String, Integer> r : Arrays.<Relation<String, Integer>>asList(oneToMany, manyToMany)) {
			r.add("a", 1);
			r.add("a", 2);
			// In many-to-many, "b" shares ref 2 with "a". The other kind gets its own 3.
			r.add("b", r == manyToMany ? 2 : 3);
			assertEquals(ImmutableSet.of(1, 2), set(r.get("a")));
			r.removeForRef(2);
			assertEquals(ImmutableSet.of(1), set(r.get("a")));
			r.remove("a");
			assertNull(r.get("a"));
			assertNull(r.get("unknown"));
		}
		// Unlike the single-ref kinds, "b" survives losing its only ref and yields an empty set.
		assertEquals(ImmutableSet.of(), set(manyToMany.get("b")));

		OrderedManyToManyRelation<String, String> ordered = new OrderedManyToManyRelation<>();
		ordered.add("app", "x");
		ordered.add("app", "y");
		// Index 0 puts w in front (w, x, y). Moving x to position 2 then gives w, y, x.
		ordered.add("app", "w", 0);
		ordered.move("app", "x", 2);
		assertEquals(Arrays.asList("w", "y", "x"), ImmutableList.copyOf(ordered.get("app")));
		// Adding a ref the base already holds throws.
		assertThrows(DataProcessRuntimeException.class, () -> ordered.add("app", "y"));
		ordered.removeForRef("y");
		assertEquals(Arrays.asList("w", "x"), ImmutableList.copyOf(ordered.get("app")));
	}
}
