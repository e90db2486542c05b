/*
 * Holds one ref per base in a HashMap; add overwrites any earlier ref for that base.
 */
package com.zoho.commons.ds.relation;

import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneToOneRelation<B,R> implements Relation<B, R> {
	private final Map<B,R> baseVsRef = new HashMap<>();
	
	@Override
	public Iterator<R> get(B base) {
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
		// Collection.remove on the values view drops just one entry whose value equals ref.
		baseVsRef.values().remove(ref);
	}
}
