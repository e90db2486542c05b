package com.zoho.commons.ds.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * ValueMap can be used in single value or multi values use cases.
 */
public class ValueMap<K, V> {

	/**
	 * Each key holds a bare value, an Object array of MULTI_VALUE_ARRAY_SIZE slots filled from the
	 * front with trailing nulls, or a LinkedHashMap whose keys are the values.
	 */
	private Map<K, Object> map = new HashMap();

	/**
	 * A fourth distinct value moves a key from array to map, and removals move it back once three
	 * or fewer values remain.
	 */
	private static final int MULTI_VALUE_ARRAY_SIZE = 3;

	public ValueMap() {
		
	}



	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * A null value is ignored and leaves any existing mapping as it is. Otherwise this replaces
	 * whatever the key held, including multiple values.
	 */
	public void put(K key, V value) {
		if(value == null) {
			return;
		}
		map.put(key, value);
	}

	public V get(K key) {
		Object value = map.get(key);
		if(value instanceof Collection || value instanceof Object[]) {
			throw new RuntimeException("Given key is mapped with multiple values; so get() method is not supported; use getMulti() method instead");
		}
		return (V) map.get(key);
	}

	public void putMulti(K key, V value) {

		if(value == null) {
			return;
		}
		else if(value instanceof Collection) {
			// Rejected because get() would take a stored Collection for multiple values.
			throw new RuntimeException("Instance of Collection is not allowed in putMulti");
		}
		Object existVal = map.get(key);
		if(existVal != null) {
			if(existVal instanceof Map) {
				Map<V, V> valueMap = (Map<V, V>) existVal;
				// The value is both key and value, so duplicates collapse and insertion order is
				// kept.
				valueMap.put(value, value);
			}
			else if(existVal instanceof Object[]) {
				Object[] valueArray = (Object[]) existVal;
				// Values already present are skipped, so every holder keeps distinct values.
				if(!isExist(valueArray, value)) {
					int length = valueArray.length;
					// Slots fill from the front, so a null last slot means there is room.
					if(valueArray[length - 1] == null) {
						addValueIntoArray(valueArray, value);
					}
					else {
						//converting to Map
						Map<V, V> valueMap = new LinkedHashMap();
						// The array is full with three values, so copy them in order into a map
						// and add the new one as the fourth.
						V val = null;
						for(int i=0 ; i<length ; ++i) {
							val = (V) valueArray[i];
							valueMap.put(val, val);
						}
						if(!valueMap.containsKey(value)) {
							valueMap.put(value, value);
							map.put(key, valueMap);
						}
						valueArray = null;
					}
				}
			}
			else if(!value.equals(existVal)) { //2 distinct single values; so converting it to Object array
				// For example, "a" then "b" gives [a, b, null]. An equal value leaves the bare
				// value as it is.
				Object[] valueArray = new Object[MULTI_VALUE_ARRAY_SIZE];
				addValueIntoArray(valueArray, existVal);
				addValueIntoArray(valueArray, value);
				map.put(key, valueArray);
			}
		}
		else {
			// The first value is stored bare, without a holder.
			map.put(key, value);
		}
	}

	/**
	 * Returns an empty iterator for an absent key. None of the returned iterators supports remove.
	 */
	public Iterator<V> getMulti(K key) {

		Object value = map.get(key);
		if(value != null) {
			if(value instanceof Map) {
				Map<V, V> valueMap = (Map<V, V>) value;
				return new ObjectMapIter(valueMap);
			}
			else if(value instanceof Object[]) {
				Object[] valueArray = (Object[]) value;
				return new ObjectArrayIter(valueArray);
			}
			else {
				return new ObjectIter(value);
			}
		}
		else {
			return Collections.<V>emptyList().iterator();
		}		
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	/**
	 * Removes all values mapped to the specified key.
	 */
	public Object remove(K key) {
		// Returns the raw stored object, which may be a bare value, an array or a map.
		return map.remove(key);
	}

	/**
	 * @param key key which has multiple values for the key.
	 * @param value value to remove; a Collection removes each of its values.
	 */
	public boolean removeMulti(K key, V value) {

		boolean isRemoved = false;

		if(value == null) {
			return false;
		}
		else if(value instanceof Collection) {
			// Returns true whatever the collection removal found.
			removeMulti(key, (Collection) value);
			return true;
		}

		Object existVal = map.get(key);

		if(existVal != null) {			
			if(existVal instanceof Map) {
				Map<V, V> valueMap = (Map<V, V>) existVal;
				isRemoved = (valueMap.remove(value) != null);
				if(valueMap.isEmpty()) {
					map.remove(key);
					valueMap = null;
				}
				else if(valueMap.size() <= MULTI_VALUE_ARRAY_SIZE) {
					//converting Map to Object array which is more optimal than Map
					Object[] valueArray = valueMap.keySet().toArray(new Object[MULTI_VALUE_ARRAY_SIZE]);
					// A map only ever holds four or more values, so one removal leaves exactly
					// three, which fill the array.
					map.put(key, valueArray);
					valueMap = null;
				}
			}
			else if(existVal instanceof Object[]) {
				Object[] valueArray = (Object[]) existVal;
				isRemoved = removeValueFromArray(valueArray, value);
				// Removal shifts values left, so an empty slot 0 means nothing remains.
				if(valueArray[0] == null) { //only one value occurrence is found and that value is removed; so removing the empty array from the map
					map.remove(key);
					valueArray = null;
				}
				else if(valueArray[1] == null) { //only one value; so converting that array object into a single object					
					map.put(key, valueArray[0]);
					valueArray = null;
				}
			}
			else  if(value.equals(existVal)) {
				map.remove(key);
				isRemoved = true;
			}
		}

		return isRemoved;
	}

	/**
	 * Removes values from the Collection (equal to remove all occurrence of each object for the specified key).
	 * @param key key which has multiple values for the key.
	 * @param values values to remove.
	 */
	public void removeMulti(K key, Collection<V> values) {

		// More values than array slots go through removeAll, which only a map holder supports. An
		// array or bare value throws, and an absent key does nothing.
		if(values.size() > MULTI_VALUE_ARRAY_SIZE) { //using removeAll
			Object pkSet = map.get(key);
			if(pkSet != null) {
				if(pkSet instanceof Map) {
					Map<V, V> valueMap = (Map<V, V>) pkSet;
					valueMap.keySet().removeAll(values);
					if(valueMap.isEmpty()) {
						map.remove(key);
					}
					else if(valueMap.size() == 1) { //only one value; so converting that map into a single object
						// The size is 1 here, so the iterator has exactly one element.
						Iterator<V> valueIter = valueMap.keySet().iterator();
						if(valueIter.hasNext()) {
							map.put(key, valueIter.next());
						}
					}
					else if(valueMap.size() <= MULTI_VALUE_ARRAY_SIZE) {
						//converting Map to Object array which is more optimal than Map
						Object[] valueArray = valueMap.keySet().toArray(new Object[MULTI_VALUE_ARRAY_SIZE]);
						// Two or three values are left, and any unused slot stays null.
						map.put(key, valueArray);
					}
				}
				else {
					throw new RuntimeException("Given key is mapped with less than " + MULTI_VALUE_ARRAY_SIZE + " values; so removeMulti() method is not supported; use remove() method instead");
				}
			}
		}
		else { //manually looping Collection and calling removeMulti(key, value)
			// Up to three values are removed one at a time.
			for(V value : values) {
				removeMulti(key, value);
			}
		}
	}

	public java.util.Set<java.util.Map.Entry<K, Object>> entrySet() {
		return map.entrySet();
	}

	public java.util.Set<K> keySet() {
		return map.keySet();
	}

	/**
	 * The value is non-null here, so null slots never match.
	 */
	private boolean isExist(Object[] array, Object value) { 
		for(int i=0 ; i<array.length ; ++i) {
			if(value.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes into the first null slot and throws when every slot is taken.
	 */
	private void addValueIntoArray(Object[] array, Object value) {
		int length = array.length;
		int i = 0;
		for(; i<length ; ++i) {
			if(array[i] == null) {
				break;
			}
		}
		if(i == length) {
			throw new RuntimeException("Object Array size is reached. So unable to add an element in  Object Array");
		}
		array[i] = value;
	}

	/**
	 * Removes the first equal value and shifts later ones left, keeping nulls trailing for the
	 * slot 0 and slot 1 checks and ObjectArrayIter. For example, removing b from [a, b, c] gives
	 * [a, c, null].
	 */
	private boolean removeValueFromArray(Object[] array, Object value) {
		boolean isRemoved = false;
		int length = array.length;
		int i = 0;
		for(; i<length ; ++i) {
			if(value.equals(array[i])) {
				isRemoved = true;
				break;
			}
		}

		if(i < length) { //value found and so removing it
			//shifting the elements
			for(; i < length - 1 ; ++i) {
				array[i] = array[i + 1];
			}
			//for the last element, making it null
			array[length - 1] = null;
		}		
		return isRemoved;
	}

	private class ObjectIter implements Iterator<V> {
		private Object value;
		private boolean visited;

		private ObjectIter(Object value) {
			this.value = value;
			visited = false;
		}
		public boolean hasNext() {
			return !visited;
		}
		public V next() {
			if(!(visited)) {
				visited = true;
				return (V) value;
			}
			return null;
		}
		public void remove() { //no support
			throw new UnsupportedOperationException("Remove in CPAValueMap's ObjectIter is not supported");
		}
	}

	/**
	 * Stops at the first null slot, since nulls only trail.
	 */
	private class ObjectArrayIter implements Iterator<V> {
		private Object[] values;
		private int iterated;
		private int length;

		private ObjectArrayIter(Object[] values) {
			this.values = values;
			iterated = -1;
			length = values.length;
		}
		public boolean hasNext() {
			return ((iterated + 1 < length) && values[iterated + 1] != null);
		}
		public V next() {
			if(iterated + 1 < length) {
				return (V) values[++iterated];
			}
			return null;
		}
		public void remove() { //no support
			throw new UnsupportedOperationException("Remove in CPAValueMap's ObjectArrayIter is not supported");
		}
	}

	private class ObjectMapIter implements Iterator<V> {
		private Iterator<V> iter;

		private ObjectMapIter(Map<V, V> valueMap) {
			iter = valueMap.keySet().iterator();
		}
		public boolean hasNext() {
			return iter.hasNext();
		}
		public V next() {
			return iter.next();
		}
		public void remove() { //no support
			throw new UnsupportedOperationException("Remove in CPAValueMap's MapIter is not supported");
		}
	}
}
