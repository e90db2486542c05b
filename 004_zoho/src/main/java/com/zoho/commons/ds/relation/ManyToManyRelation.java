/*
 * Links bases to refs many-to-many: each base maps to a HashSet of refs, so re-adding a pair keeps
 * one copy and one ref may sit under many bases.
 */
package com.zoho.commons.ds.relation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class ManyToManyRelation<B,R> implements Relation<B, R> {
	private final Map<B,Set<R>> baseVsRefs = new HashMap<>();
	
	@Override
	public Iterator<R> get(B base) {
		// Null means the base was never added; a base added only with a null ref still gives an
		// empty iterator.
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
	
	public void remove(B base,R ref) {
		// The base must already be mapped, or get returns null and this throws
		// NullPointerException; removeAll below has the same precondition.
		baseVsRefs.get(base).remove(ref);
	}
	
	public void removeAll(B base,Collection<R> ref) {
		baseVsRefs.get(base).removeAll(ref);
	}

	@Override
	public void removeForRef(R ref) {
		baseVsRefs.forEach((b,r) -> r.remove(ref));
	}
	
	public void forEach(BiConsumer<B, ? super Set<R>> action) {
		baseVsRefs.forEach(action);
	}
	
	public Iterator<Map.Entry<B, Set<R>>> getRelationMap() {
		return baseVsRefs.entrySet().iterator();
	}
	
	public boolean isEmpty() {
		return baseVsRefs.isEmpty();
	}
}
