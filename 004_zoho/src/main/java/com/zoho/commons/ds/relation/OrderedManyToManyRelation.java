/*
 * Keeps a many-to-many link where each base owns an ArrayList of refs, preserving insertion order
 * and allowing positional insert and reorder. Unlike the set-based forms, adding a pair that
 * already exists throws DataProcessRuntimeException instead of being ignored.
 */
package com.zoho.commons.ds.relation;

import com.zoho.commons.exception.DataProcessRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class OrderedManyToManyRelation<B,R> implements Relation<B, R> {
	private final Map<B,List<R>> baseVsRefs = new HashMap<>();
	
	@Override
	public Iterator<R> get(B base) {
		if(baseVsRefs.containsKey(base)) {
			return baseVsRefs.get(base).iterator();
		}
		return null;
	}

	@Override
	public void add(B base, R ref) {
		List<R> refs = baseVsRefs.computeIfAbsent(base, b -> new ArrayList<>());
		// The duplicate check runs before the null check, and null is never stored, so a null ref
		// never throws and only creates the base's empty list.
		if(refs.contains(ref)) {
			throw new DataProcessRuntimeException("Relation (" + base + ", " + ref + ") already exists in " + refs);
		}
		if(ref != null) {
			refs.add(ref);
		}
	}
	
	public void add(B base, R ref, int atIndex) {
		List<R> refs = baseVsRefs.computeIfAbsent(base, b -> new ArrayList<>());
		if(refs.contains(ref)) {
			throw new DataProcessRuntimeException("Relation (" + base + ", " + ref + ") already exists in " + refs);
		}
		if(ref != null) {
			// atIndex may range from 0 to the list's current size; ArrayList throws
			// IndexOutOfBoundsException outside that.
			refs.add(atIndex, ref);
		}
	}
	
	public void move(B base, R ref, int toIndex) {
		List<R> refs = baseVsRefs.computeIfAbsent(base, b -> new ArrayList<>());
		// The stored equal instance is looked up so that object, not the argument, is reinserted;
		// an unknown base gets an empty list before this throws.
		R oldRef = refs.stream().filter(ref::equals).findAny()
								.orElseThrow(() -> new DataProcessRuntimeException("Can't find record to reorder"));
		refs.remove(oldRef);
		// toIndex counts positions after the removal: moving a to 2 in [a,b,c] gives [b,c], then
		// [b,c,a].
		refs.add(toIndex, oldRef);
	}

	@Override
	public void remove(B base) {
		baseVsRefs.remove(base);
	}
	
	public void removeIf(B base, Predicate<? super R> filter) {
		baseVsRefs.get(base).removeIf(filter);
	}

	@Override
	public void removeForRef(R ref) {
		baseVsRefs.forEach((b,r) -> r.remove(ref));
	}
	
	public void forEach(BiConsumer<B, ? super List<R>> action) {
		baseVsRefs.forEach(action);
	}
}
