package com.zoho.commons.ds.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * Map that holds either a single value or multiple values per key.
 */
@SuppressWarnings("rawtypes")
public class ValueMap<K, V> {
	/**
	 * Each key holds one of three shapes: the bare value, an Object[] of this size with nulls only
	 * in trailing slots, or a LinkedHashMap whose keys and values are the same object once a
	 * fourth distinct value arrives.
	 */
	private static final int MULTI_VALUE_ARRAY_SIZE = 3;
	private Map<K, Object> map;
	
	public ValueMap() {
		map = new HashMap<>();
	}
	
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	/**
	 * Adds an value for the given key. Not processed if the value is null.<br>
	 * If some values are already associated for the specific key, that values will be removed.
	 *  
	 * @param key the key by which value has to be stored in this collection
	 * @param value the value to be mapped with the given key
	 */
	public void put(K key, V value) {
		if (value == null) {
			return;
		}
		map.put(key, value);
	}
	
	/**
	 * Returns a single value which is associated with the given key parameter. If
	 * multiple values associated with the given key will result in an exception<br>
	 * 
	 * @param key the key according to which the values need to be retrieved.
	 * @return V value referring to the given key. If there is no data associated with the given key, returns null.
	 */
	@SuppressWarnings({ "unchecked"})
	public V get(K key) {
		Object value = map.get(key);
		if (value instanceof Collection || value instanceof Object[] || value instanceof Map)  {
			throw new RuntimeException("Given key is mapped with multiple values; so get() method is not supported; use getMulti() method instead");
		}
		return (V)map.get(key);
	}
	
	/**
	 * Adds value into this collection multi valued.<br>
	 * As it has multiple values against a key, this (V) value can only be retrieved by {@link #getMulti(Object)} method.
	 * If the values are not mapped the same key, then the given <value> is stored for this <key> as single value.
	 * If an object is already associated with the specific key, then the given <value> is appended with the associated data.
	 * 
	 * @param key to which the given value can be mapped
	 * @param value
	 */
	@SuppressWarnings("unchecked")
	public void putMulti(K key, V value) {
		if (value == null) {
			return;
		}
		// get() treats a stored Collection as multi-valued, so a Collection is never stored as one
		// value.
		if (value instanceof Collection) {
			throw new RuntimeException("Instance of Collection is not allowed in putMulti");
		}
		
		Object existVal = map.get(key);
		if (existVal != null) {
			if (existVal instanceof Map) {
				Map<V,V> valueMap = (Map<V,V>) existVal;
				
				valueMap.put(value, value);
			}else if (existVal instanceof Object[]) {
				Object[] valueArray = (Object[]) existVal;
				// Duplicates are ignored, so every stored value stays distinct.
				if (!isExist(valueArray, value)) {
					int length = valueArray.length;
					// Values fill the array from slot 0 with nulls only at the end, so a null last
					// slot means there is room.
					if (valueArray[length-1] == null) {
						addValueIntoArray(valueArray, value);
					}else {
						// The array is full, so the values move into a LinkedHashMap, which keeps
						// insertion order for getMulti().
						Map<V, V> valueMap = new LinkedHashMap<>();
						for (int i=0; i<length; i++) {
							V val = (V)valueArray[i];
							valueMap.put(val, val);
						}
						if (valueMap.containsKey(value)) {
							return;
						}
						valueMap.put(value, value);
						map.put(key, valueMap);
						valueArray = null;
					}
				}
			}else {
				// Re-adding the current single value is a no-op; otherwise the key becomes a
				// 3-slot array with two values and one free slot.
				if (!value.equals(existVal)) {
					Object[] valueArray = new Object[MULTI_VALUE_ARRAY_SIZE];
					addValueIntoArray(valueArray, existVal);
					addValueIntoArray(valueArray, value);
					map.put(key, valueArray);
				}
			}
		}else {
			map.put(key, value);
		}
	}

	/**
	 * Retrieves the multiple data which were associated for the specific key. 
	 * If the object, which was added through put was null, no data will be returned in iterator.
	 * @param key
	 * @return Iterator that contains data referring to the key
	 */	
	@SuppressWarnings("unchecked")
	public Iterator<V> getMulti(K key) {
		Object value = map.get(key);
		if (value != null) {
			if (value instanceof Map) {
				Map<V,V> valueMap = (Map<V,V>) value;
				return new ObjectMapIter(valueMap);
			}else if (value instanceof Object[]) {
				Object[] valueArray = (Object[]) value;
				return new ObjectArrayIter(valueArray);
			}else {
				return new ObjectIter(value);
			}
		}
		// An absent key yields an empty iterator, never null.
		return Collections.<V>emptyList().iterator();
	}
	
	public boolean containsKey(K key) {
		return map.containsKey(key);
	}
	
	/**
	 * Removes the single value from this collection that the value associated with the given key.
	 * @param key
	 * @return Object value which is associated with the specific key
	 */
	public Object remove(K key) {
		return map.remove(key);
	}
	
	/**
	 * Removes a value that was associated with the given key parameter.<br>
	 * If the given value parameter is not exist, this will return false.
	 * @param key whose value is to be retrieved
	 * @return true if this collection contains the given value, otherwise false
	 */
	@SuppressWarnings("unchecked")
	public boolean removeMulti(K key, V value) {
		boolean isRemoved = false;
		if (value == null) {
			return false;
		}
		// A Collection passed as a value goes to the Collection overload, and this call then
		// returns true.
		if (value instanceof Collection) {
			removeMulti(key, (Collection<V>)value);
			return true;
		}
		Object existVal = map.get(key);
		if (existVal != null) {
			if (existVal instanceof Map) {
				Map<V,V> valueMap = (Map<V,V>) existVal;
				isRemoved = valueMap.remove(value) != null;
				if (valueMap.isEmpty()) {
					map.remove(key);
					valueMap = null;
				}else if (valueMap.size() <= MULTI_VALUE_ARRAY_SIZE) {
					Object[] valueArray = valueMap.keySet().toArray(new Object[MULTI_VALUE_ARRAY_SIZE]);
					map.put(key, valueArray);
					valueMap = null;
				}
			}else if (existVal instanceof Object[]) {
				Object[] valueArray = (Object[]) existVal;
				isRemoved = removeValueFromArray(valueArray, value);
				// removeValueFromArray shifts values left, so a null slot 0 means nothing is left
				// and a null slot 1 means one value, which is stored bare.
				if (valueArray[0] == null) {
					map.remove(key); 
					valueArray = null;
				}else if (valueArray[1] == null) {
					map.put(key, valueArray[0]); 
					valueArray = null;
				}
			}else {
				if (value.equals(existVal)) {
					map.remove(key);
					isRemoved = true;
				}
			}
		}
		return isRemoved;
	}
	
	/**
	 * Removes the values that were associated with the given key parameter.
	 * @param key whose value is to be retrieved
	 * @param values<V> all values to be removed 
	 */
	@SuppressWarnings("unchecked")
	public void removeMulti(K key, Collection<V> values) {
		// More than 3 values are removed from the map in one pass, and any other stored shape
		// throws; 3 or fewer are removed one at a time.
		if (values.size() > MULTI_VALUE_ARRAY_SIZE) {
			Object pkSet = map.get(key);
			if (pkSet != null) {
				if (pkSet instanceof Map) {
					Map<V,V> valueMap = (Map<V,V>) pkSet;
					valueMap.keySet().removeAll(values);
					if (valueMap.isEmpty()) {
						map.remove(key);
					}else if (valueMap.size() == 1) {
						Iterator<V> valueIter = valueMap.keySet().iterator();
						if (valueIter.hasNext()) {
							map.put(key, valueIter.next());
						}
					}else if (valueMap.size() <= MULTI_VALUE_ARRAY_SIZE) {
						Object[] valueArray = valueMap.keySet().toArray(new Object[MULTI_VALUE_ARRAY_SIZE]);
						map.put(key, valueArray);
					}
				}else {
					throw new RuntimeException("Given key is mapped with less than "+MULTI_VALUE_ARRAY_SIZE+" values;"
							+ " so removeMulti() method is not supported; use remove() method instead");
				}
			}
		}else {
			for (V value : values) {
				removeMulti(key, value);
			}
		}
	}
	
	/**
	 * Values are the stored shapes themselves: a bare value, an Object[] or a Map.
	 */
	public Set<Map.Entry<K, Object>> entrySet(){
		return map.entrySet();
	}
	
	public Set<K> keySet(){
		return map.keySet();
	}
	
	private boolean isExist(Object[] array, Object value) {
		for (int i=0; i<array.length; i++) {
			if (value.equals(array[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes into the first null slot and throws when no slot is free.
	 */
	private void addValueIntoArray(Object[] array, Object value) {
		int length = array.length;
		int i=0;
		for (i=0; i<length; i++) {
			if (array[i] == null) {
				break;
			}
		}
		if (i == length) {
			throw new RuntimeException("Object Array size is reached. So unable to add an element in  Object Array");
		}
		array[i] = value;
	}
	
	/**
	 * Shifts later values left and nulls the last slot to keep nulls trailing; removing a from [a,
	 * b, c] gives [b, c, null].
	 */
	private boolean removeValueFromArray(Object[] array, Object value) {
		boolean isRemoved = false;
		int length = array.length;
		int i=0;
		for (i=0; i<length; i++) {
			if (value.equals(array[i])) {
				isRemoved = true;
				break;
			}
		}
		if (i < length) {
			for (; i<length-1; i++) {
				array[i] = array[i+1];
			}
			array[length-1] = null;
		}
		return isRemoved;
	}
	
	private class ObjectMapIter implements Iterator<V> {
		private Iterator<V> iter;
		
		private ObjectMapIter(Map<V,V> valueMap) {
			iter = valueMap.keySet().iterator();
		}

		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public V next() {
			return iter.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove in CPAValueMap's MapIter is not supported");
		}
	}
	
	private class ObjectIter implements Iterator<V> {
		private Object value;
		private boolean visited;
		
		private ObjectIter(Object value) {
			this.value = value;
			this.visited = false;
		}

		@Override
		public boolean hasNext() {
			return !visited;
		}

		@SuppressWarnings("unchecked")
		@Override
		public V next() {
			if (!visited) {
				visited = true;
				return (V) value;
			}
			// Past the single value, next() returns null instead of throwing.
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove in CPAValueMap's ObjectIter is not supported");
		}
	}
	
	private class ObjectArrayIter implements Iterator<V> {
		private Object[] values;
		private int iterated;
		private int length;
		
		private ObjectArrayIter(Object[] values) {
			this.values = values;
			this.iterated = -1;
			length = values.length;
		}

		@Override
		public boolean hasNext() {
			// Iteration stops at the first null slot, so padding is never returned.
			return (iterated+1) < length && values[iterated+1] != null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public V next() {
			if ((iterated+1) < length) {
				return (V) values[++iterated];
			}
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove in CPAValueMap's ObjectArrayIter is not supported");
		}
	}
}
