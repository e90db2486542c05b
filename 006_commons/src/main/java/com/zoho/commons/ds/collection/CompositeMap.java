/*
 * Keeps a two-level map from an outer key to a HashMap of inner keys and values, creating the
 * inner map on the first put or computeIfAbsent for that key. An outer key never added yields a
 * null inner map, so getInnerMapKeySet, containsInnerKey and get throw NullPointerException for
 * it.
 */
package com.zoho.commons.ds.collection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class CompositeMap<A, B, C> {

	private final Map<A, Map<B, C>> outerMap = new HashMap<>();

	public int size() {
		// Counts outer keys, not inner entries.
		return outerMap.size();
	}

	public Map<B, C> getInnerMap(A outerMapKey) {
		return outerMap.get(outerMapKey);
	}

	public Set<A> getOuterMapKeySet() {
		return outerMap.keySet();
	}

	public Set<B> getInnerMapKeySet(A outerMapKey) {
		return outerMap.get(outerMapKey).keySet();
	}

	public void putOuterMap(A outerMapKey, Map<B, C> innerMap) {
		// The given map is stored itself, so the caller's later changes to it show here.
		outerMap.put(outerMapKey, innerMap);
	}

	public void put(A outerMapKey, B innerMapKey, C innerMapValue) {
		outerMap.computeIfAbsent(outerMapKey, k -> new HashMap<>()).put(innerMapKey, innerMapValue);
	}

	public boolean containsOuterKey(A outerMapKey) {
		return outerMap.containsKey(outerMapKey);
	}

	public boolean containsInnerKey(A outerMapKey, B innerMapKey) {
		return getInnerMap(outerMapKey).containsKey(innerMapKey);
	}

	public C get(A outerMapKey, B innerMapKey) {
		return getInnerMap(outerMapKey).get(innerMapKey);
	}

	public C computeIfAbsent(A outerKey, B innerKey, Function<? super B, ? extends C> mappingFunction) {
		return outerMap.computeIfAbsent(outerKey, k -> new HashMap<>()).computeIfAbsent(innerKey, mappingFunction);
	}

	public void clear() {
		// Inner maps are emptied first, which also empties any a caller still holds from
		// getInnerMap or putOuterMap.
		for (A outerMapKey : getOuterMapKeySet()) {
			getInnerMap(outerMapKey).clear();
		}

		outerMap.clear();
	}
}
