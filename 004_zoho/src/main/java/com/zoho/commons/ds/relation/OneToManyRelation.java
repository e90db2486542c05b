/*
 * Gives each base a HashSet of refs like the many-to-many form, but removeForRef assumes a ref
 * sits under at most one base.
 */
package com.zoho.commons.ds.relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OneToManyRelation<B,R> implements Relation<B, R> {
	private final Map<B,Set<R>> baseVsRefs = new HashMap<>();
	
	@Override
	public Iterator<R> get(B base) {
		if(baseVsRefs.containsKey(base)) {
			return baseVsRefs.get(base).iterator();
		}
		return null;
	}

	@Override
	public void add(B base, R ref) {
		Set<R> refs = baseVsRefs.computeIfAbsent(base, b -> new HashSet<>());
		if(ref != null) {
			refs.add(ref);
		}
	}

	@Override
	public void remove(B base) {
		baseVsRefs.remove(base);
	}

	@Override
	public void removeForRef(R ref) {
		// findAny stops at one set holding ref, so if several sets hold it only that set loses it.
		baseVsRefs.values().stream()
			.filter(r -> r.contains(ref))
			.findAny().ifPresent(r -> r.remove(ref));
	}
	
	public Iterator<Map.Entry<B, Set<R>>> getRelationMap() {
		return baseVsRefs.entrySet().iterator();
	}
}
