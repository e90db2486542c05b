/*
 * Holds up to a fixed number of non-null values in insertion order in an array, with linear lookup
 * by equals and a forward-only iterator.
 */
package com.zoho.commons.ds.collection;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Fixed-capacity list backed by an array that stores only non-null values.
 */
public class ValueList<V> {
	
	private V[] valueArray;
	private int size;

	public ValueList(int length) {
		validateLength(length);
		valueArray = (V[]) new Object[length];
	}

	public void add(V value) {
		// Capacity is checked first: a full list throws even for null, while a null value on a
		// list with room is dropped and leaves size unchanged.
		if(this.valueArray.length > this.size) {
			if(value == null) {
				return;
			}
			valueArray[this.size++] = value;
		} else {
			throw new RuntimeException("ValueList size is full [maxSize:"+valueArray.length+"]");
		}
	}

	public Iterator<V> iterator() {
		return valueArray != null ? new ValueListIter() : Collections.<V>emptyList().iterator();
	}

	public void clear() {
		// Slots are nulled rather than the array replaced, so capacity stays and removed values
		// are no longer referenced.
		for(int index=0 ; index<this.size ; index++) {
			valueArray[index] = null;
		}
		this.size = 0;
	}

	public int size() {
		return this.size;
	}

	public boolean isEmpty() {
		return this.size == 0;
	}

	public boolean contains(V value) {
		return indexOf(value) >= 0 ;
	}

	public int indexOf(V value) {
		// Null is never stored, so a null value returns -1 at once.
		if(Objects.nonNull(value)) {
			for(int index=0 ; index<this.size ; index++) {
				if(value.equals(valueArray[index])) {
					return index;
				}
			}
		}
		return -1;
	}

	private void validateLength(int length) {
		// Zero is also rejected, so every list has room for at least one value.
		if(length<=0) {
			throw new RuntimeException("Length cannot be negative");
		}
	}
	
	/**
	 * Reads the live size on each call and does not detect changes made during iteration. It keeps
	 * the default remove, which throws UnsupportedOperationException.
	 */
	private class ValueListIter implements Iterator<V> {
		
		int index;
		
		@Override
		public boolean hasNext() {
			return this.index < ValueList.this.size;
		}

		@Override
		public V next() {
			if(this.index >= ValueList.this.size) {
				throw new NoSuchElementException();
			}
			return ValueList.this.valueArray[this.index++];
		}
		
	}
	
}
