/*
 * Maps each base to a single ref in a HashMap, so add replaces any earlier ref for that base and
 * many bases may point to the same ref.
 */
package com.zoho.commons.ds.relation;

import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

public class ManyToOneRelation<B,R> implements Relation<B, R> {
	private final Map<B,R> baseVsRef = new HashMap<>();
	
	@Override
	public Iterator<R> get(B base) {
		// containsKey separates a base stored with a null ref from an unknown base: the first
		// gives an iterator over null, the second gives null.
		if(baseVsRef.containsKey(base)) {
			return Iterators.singletonIterator(baseVsRef.get(base));
		}
		return null;
	}

	@Override
	public void add(B base, R ref) {
		baseVsRef.put(base, ref);
	}

	@Override
	public void remove(B base) {
		baseVsRef.remove(base);
	}

	@Override
	public void removeForRef(R ref) {
		// Every base whose ref equals the given one is dropped, since many bases may share it.
		baseVsRef.values().removeIf(ref::equals);
	}
	
	public void forEach(BiConsumer<B, R> action) {
		baseVsRef.forEach(action);
	}
	
	public Iterator<Map.Entry<B, R>> getRelationMap() {
		return baseVsRef.entrySet().iterator();
	}
	
	public boolean isEmpty() {
		return baseVsRef.isEmpty();
	}
}
