/*
 * Stores a List as an ArrayList of inner ArrayLists, each holding at most maxSizeOfInnerList
 * elements. Every inner list but the last is kept full, so a position maps to an inner list by
 * index / maxSizeOfInnerList and to a slot by index % maxSizeOfInnerList. Insertions and removals
 * in the middle keep that layout by moving one element across each later inner-list boundary
 * through shiftRight and shiftLeft. Structural changes bump modCount, which the iterators, equals
 * and hashCode compare to detect changes made while they run.
 */
package com.zoho.commons.ds;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.stream.Collectors;

public class BigList<T> implements List<T>, RandomAccess, Cloneable, Serializable {

	/**
	 * Each element lives in one of these inner lists; every inner list except the last holds
	 * exactly maxSizeOfInnerList elements, and all the index arithmetic depends on that.
	 */
	private List<List<T>> outerList = new ArrayList<>();
	private static final int DEFAULT_INNER_LIST_SIZE = 10000;
	private static final int MAX_ALLOWED_INNER_LIST_SIZE = 100000;
	/**
	 * Capacity of each inner list, fixed at construction within 1 to MAX_ALLOWED_INNER_LIST_SIZE.
	 */
	private final int maxSizeOfInnerList;
	/**
	 * Counts structural changes; set does not bump it, so replacing an element never fails a
	 * running iterator.
	 */
	private transient int modCount;
	/**
	 * Kept alongside the inner lists so size() needs no walk over them.
	 */
	private int totalSize = 0;

	public BigList() {
		this(DEFAULT_INNER_LIST_SIZE);
	}

	public BigList(int maxSizeOfInnerList) {
		if (maxSizeOfInnerList <= 0 || maxSizeOfInnerList > MAX_ALLOWED_INNER_LIST_SIZE) {
			throw new IllegalArgumentException("Illegal Capacity: " + maxSizeOfInnerList);
		}
		this.maxSizeOfInnerList = maxSizeOfInnerList;
		// Starts with one empty inner list so add can always append to getLastInnerList.
		addNewInnerList();
	}

	public BigList(Collection<? extends T> c) {
		this();
		this.addAll(c);
	}

	public BigList(Collection<? extends T> c, int maxSizeOfInnerList) {
		this(maxSizeOfInnerList);
		this.addAll(c);
	}

	@Override
	public int size() {
		return totalSize;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean add(T t) {
		modCount++;
		// When the tail is full a fresh inner list is opened, so no inner list grows past the
		// capacity.
		if (isLastInnerListFull()) {
			addNewInnerList();
		}
		getLastInnerList().add(t);
		totalSize++;
		return true;
	}

	@Override
	public void add(int index, T element) {
		checkIndexForAdd(index);
		modCount++;
		if (isLastInnerListFull()) {
			addNewInnerList();
		}
		// The loop below walks from the last inner list back to the target, each step moving the
		// last element of the earlier list to the front of the later one, which frees one slot in
		// the target. With capacity 10, size 25 and index 4, lists 2 and 1 each receive one
		// element, list 0 drops to 9, and the new element fits at slot 4.
		List<T> targetInnerList = outerList.get(getInnerListIndex(index));

		// Shifting elements right ward direction
		for (int i = outerList.size() - 1; i > getInnerListIndex(index); i--) {
			shiftRight(outerList.get(i - 1), outerList.get(i));
		}
		targetInnerList.add(getInnerListElementIndex(index), element);
		totalSize++;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		modCount++;
		if (c.isEmpty()) {
			return false;
		}
		if (isLastInnerListFull()) {
			addNewInnerList();
		}
		// A plain List is copied in slices: first enough to fill the current tail, then chunks of
		// maxSizeOfInnerList. With capacity 10, a tail of 7 and 25 incoming elements, 3 go to the
		// tail and new lists of 10, 10 and 2 follow. A BigList or a non-List collection goes
		// through add one element at a time.
		if (c instanceof List && !(c instanceof BigList<?>)) {
			List<? extends T> list = (List<? extends T>) c;
			List<T> lastInnerList = getLastInnerList();
			int fromIndex = 0;
			int toIndex = Math.min(maxSizeOfInnerList - lastInnerList.size(), c.size());
			lastInnerList.addAll(list.subList(fromIndex, toIndex));
			while (toIndex < c.size()) {
				fromIndex = toIndex;
				toIndex = Math.min(fromIndex + maxSizeOfInnerList, c.size());
				outerList.add(new ArrayList<>(list.subList(fromIndex, toIndex)));
			}
			totalSize += c.size();
		} else {
			for (T element : c) {
				add(element);
			}
		}
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		checkIndexForAdd(index);
		modCount++;
		// Each element goes to the position after the previous one, so the collection's order is
		// kept; every insert runs the full right shift over the later inner lists.
		for (T element : c) {
			add(index++, element);
		}
		return true;
	}

	@Override
	public boolean remove(Object o) {
		modCount++;
		boolean isTargetElementRemoved = false;
		List<T> previousList = null;
		// Only the first inner list containing o loses an element; after that, each later list
		// gives its first element to the list before it, refilling the gap so the earlier lists
		// stay full.
		for (List<T> currentList : outerList) {
			if (isTargetElementRemoved) {
				shiftLeft(previousList, currentList);
			} else {
				isTargetElementRemoved = currentList.remove(o);
			}
			previousList = currentList;
		}
		if (isTargetElementRemoved) {
			totalSize--;
			// An element has left, so the tail may now be empty and is trimmed.
			removeLastInnerListIfEmpty();
		}
		return isTargetElementRemoved;
	}

	@Override
	public T remove(int index) {
		checkIndex(index);
		modCount++;
		List<T> targetInnerList = outerList.get(getInnerListIndex(index));
		T removedValue = targetInnerList.remove(getInnerListElementIndex(index));
		// Same left shift as remove(Object), starting at the inner list that lost the element.
		for (int i = getInnerListIndex(index); i < outerList.size() - 1; i++) {
			shiftLeft(outerList.get(i), outerList.get(i + 1));
		}
		totalSize--;
		removeLastInnerListIfEmpty();
		return removedValue;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		modCount++;
		boolean result = false;
		for (Object element : c) {
			// remove drops only the first occurrence, so it repeats until none is left; each pass
			// rescans from the start.
			while (this.contains(element)) {
				result = this.remove(element) || result;
			}
		}
		return result;
	}

	@Override
	public T get(int index) {
		checkIndex(index);
		return outerList.get(getInnerListIndex(index)).get(getInnerListElementIndex(index));
	}

	@Override
	public T set(int index, T element) {
		checkIndex(index);
		return outerList.get(getInnerListIndex(index)).set(getInnerListElementIndex(index), element);
	}

	@Override
	public boolean contains(Object o) {
		if (this.isEmpty()) {
			return false;
		}
		for (List<T> innerList : outerList) {
			if (innerList.contains(o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for (Object obj : c) {
			if (!contains(obj)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		modCount++;
		// Elements to drop are gathered first, because removing inside the for-each would trip the
		// iterator's modification check; removeAll then deletes every occurrence of each.
		List<T> toRemove = new BigList<>(maxSizeOfInnerList);
		for (T element : this) {
			if (!c.contains(element)) {
				toRemove.add(element);
			}
		}
		return this.removeAll(toRemove);
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		subListRangeCheck(fromIndex, toIndex, this.size());
		// Returns a new BigList filled with the range's elements, not a view; adding, removing or
		// setting in one list does not affect the other.
		List<T> newList = new BigList<>(maxSizeOfInnerList);
		int outerListFromIndex = getInnerListIndex(fromIndex);
		int outerListToListIndex = getInnerListIndex(toIndex);
		if (outerListFromIndex == outerListToListIndex) {
			newList.addAll(outerList.get(outerListFromIndex)
					.subList(getInnerListElementIndex(fromIndex), getInnerListElementIndex(toIndex)));
		} else {
			// The first piece runs to the end of its inner list; any inner list before the last is
			// full, so maxSizeOfInnerList is its size.
			newList.addAll(
					outerList.get(outerListFromIndex).subList(getInnerListElementIndex(fromIndex), maxSizeOfInnerList));
			while (++outerListFromIndex < outerListToListIndex) {
				newList.addAll(outerList.get(outerListFromIndex));
			}
			// When toIndex equals the size and the tail is full, toIndex / maxSizeOfInnerList
			// points one past the last inner list; with capacity 10 and size 20, toIndex 20 gives
			// 2, so no trailing piece is read.
			if (outerListToListIndex != outerList.size()) {
				newList.addAll(outerList.get(outerListToListIndex).subList(0, getInnerListElementIndex(toIndex)));
			}
		}
		return newList;
	}

	@Override
	public void clear() {
		modCount++;
		totalSize = 0;
		outerList.clear();
		// Keeps one empty inner list for later additions after everything is dropped.
		addNewInnerList();
	}

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < outerList.size(); i++) {
			if (outerList.get(i).contains(o)) {
				// The position is the inner list's offset plus the slot, valid because every
				// earlier inner list is full; with capacity 10, a match at slot 3 of list 2 gives
				// 23.
				return (i * maxSizeOfInnerList) + outerList.get(i).indexOf(o);
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		// Scans from the last inner list, so the first list with a match holds the final
		// occurrence.
		for (int i = outerList.size() - 1; i >= 0; i--) {
			if (outerList.get(i).contains(o)) {
				return (i * maxSizeOfInnerList) + outerList.get(i).lastIndexOf(o);
			}
		}
		return -1;
	}

	@Override
	public Object[] toArray() {
		Object[] result = new Object[this.size()];
		int i = 0;
		for (T element : this) {
			result[i++] = element;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E> E[] toArray(E[] a) {
		int size = this.size();
		if (a.length < size) {
			// A too-small array is replaced by a new one of the same component type; a larger one
			// gets null after the last element, as the Collection contract describes.
			a = (E[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		int i = 0;
		for (T t : this) {
			a[i++] = (E) t;
		}
		if (a.length > size) {
			a[size] = null;
		}

		return a;
	}

	@Override
	public Iterator<T> iterator() {
		return new ItertorImpl();
	}

	@Override
	public ListIterator<T> listIterator() {
		return new ListIteratorImpl(0);
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		checkIndexForAdd(index);
		return new ListIteratorImpl(index);
	}

	@Override
	public String toString() {
		return "[" + this.stream().map(e -> String.valueOf(e)).collect(Collectors.joining(", ")) + "]";
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof List))
			return false;
		List<?> that = (List<?>) obj;
		if (this.size() != that.size())
			return false;
		// Records modCount so that a change during the element-by-element comparison ends in
		// ConcurrentModificationException after the loop instead of a result.
		int expectedModCount = this.modCount;
		for (int i = 0; i < this.size(); i++) {
			if (!Objects.equals(this.get(i), that.get(i)))
				return false;
		}
		checkForConModification(expectedModCount);
		return true;
	}

	@Override
	public int hashCode() {
		int expectedModCount = this.modCount;
		int hashCode = 1;
		for (T element : this) {
			// Same recurrence as List.hashCode, so it matches other lists holding equal elements
			// in the same order.
			hashCode = 31 * hashCode + (element == null ? 0 : element.hashCode());
		}
		checkForConModification(expectedModCount);
		return hashCode;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone is given its own copies of the inner
		// lists.
		BigList<T> cloneList = (BigList<T>) super.clone();
		cloneList.outerList = new ArrayList<>();
		for (List<T> innerList : outerList) {
			cloneList.outerList.add(new ArrayList<>(innerList));
		}
		// The copy starts its own modification count.
		cloneList.modCount = 0;
		return cloneList;
	}

	/**
	 * Moves the head of currentList to the end of previousList; an empty currentList moves
	 * nothing.
	 */
	private void shiftLeft(List<T> previousList, List<T> currentList) {
		if (currentList.size() != 0) {
			previousList.add(currentList.remove(0));
		}
	}

	private void shiftRight(List<T> previous, List<T> current) {
		// In add(int, T) each previous list is full when reached, so this removal never finds it
		// empty.
		current.add(0, previous.remove(previous.size() - 1));
	}

	private int getInnerListElementIndex(int index) {
		// With capacity 10, index 23 gives slot 3.
		return index % maxSizeOfInnerList;
	}

	private int getInnerListIndex(int index) {
		// With capacity 10, index 23 gives inner list 2.
		return index / maxSizeOfInnerList;
	}

	private void addNewInnerList() {
		// Presizes the ArrayList to the capacity so filling it never regrows its array.
		outerList.add(new ArrayList<>(maxSizeOfInnerList));
	}

	private boolean isLastInnerListFull() {
		return getLastInnerList().size() == maxSizeOfInnerList;
	}

	// Always keeps at least one inner list so that later additions have a target
	private void removeLastInnerListIfEmpty() {
		if (outerList.size() > 1 && getLastInnerList().isEmpty()) {
			outerList.remove(outerList.size() - 1);
		}
	}

	private List<T> getLastInnerList() {
		return outerList.get(outerList.size() - 1);
	}

	private void checkForConModification(int expectedModCount) {
		if (modCount != expectedModCount) {
			throw new ConcurrentModificationException();
		}
	}

	private void checkIndexForAdd(int index) {
		// Allows index == size, the append position.
		if (index > size() || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
		}
	}

	private void checkIndex(int index) {
		if (index >= size() || index < 0) {
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for length " + size());
		}
	}

	private void subListRangeCheck(int fromIndex, int toIndex, int size) {
		if (fromIndex < 0)
			throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
		if (toIndex > size)
			throw new IndexOutOfBoundsException("toIndex = " + toIndex);
		if (fromIndex > toIndex)
			throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
	}

	private class ItertorImpl implements Iterator<T> {

		/**
		 * Cursor over global positions; next and previous go through get, so the iterator keeps no
		 * per-inner-list state.
		 */
		protected int currentIndex = 0;
		/**
		 * -1 means no element may be removed; set by next or previous and cleared by remove.
		 */
		protected int previouslyReturnedIndex = -1;
		protected int expectedModCount = modCount;

		@Override
		public boolean hasNext() {
			return currentIndex < size();
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			checkForConModification();
			previouslyReturnedIndex = currentIndex;
			return get(currentIndex++);
		}

		@Override
		public void remove() {
			if (previouslyReturnedIndex < 0) {
				throw new IllegalStateException();
			}
			checkForConModification();
			try {
				// After the removal the later elements move down one, so the cursor goes back to
				// the removed position, and expectedModCount is resynced because the change came
				// from this iterator.
				BigList.this.remove(previouslyReturnedIndex);
				currentIndex = previouslyReturnedIndex;
				previouslyReturnedIndex = -1;
				expectedModCount = modCount;
			} catch (IndexOutOfBoundsException ex) {
				throw new ConcurrentModificationException();
			}
		}

		final void checkForConModification() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}
	}

	private class ListIteratorImpl extends ItertorImpl implements ListIterator<T> {

		public ListIteratorImpl(int currentIndex) {
			this.currentIndex = currentIndex;
		}

		@Override
		public boolean hasPrevious() {
			return currentIndex > 0;
		}

		@Override
		public T previous() {
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}
			checkForConModification();
			// Steps back first, so the element returned is the one just before the old cursor.
			previouslyReturnedIndex = --currentIndex;
			return get(currentIndex);
		}

		@Override
		public int nextIndex() {
			return currentIndex;
		}

		@Override
		public int previousIndex() {
			return currentIndex - 1;
		}

		@Override
		public void set(T t) {
			checkForConModification();
			// Writes the slot last returned by next or previous; set leaves modCount unchanged, so
			// no resync is needed.
			BigList.this.set(previouslyReturnedIndex, t);
		}

		@Override
		public void add(T t) {
			checkForConModification();
			// Inserts before the cursor and moves past the new element, so a following next
			// returns the element that was next before.
			BigList.this.add(currentIndex++, t);
			expectedModCount = modCount;
		}
	}
}
