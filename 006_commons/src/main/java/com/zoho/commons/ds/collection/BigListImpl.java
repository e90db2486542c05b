/*
 * Stores list elements in a chain of ArrayList blocks. Block capacities double from 10 to 5120,
 * and every later block holds 5120. Every block but the last stays full, so an index maps
 * arithmetically to a block and an offset. Inserts and removals keep that shape by moving one
 * element across each boundary between the touched block and the last one. A modification counter
 * lets the iterators, equals and hashCode detect changes made while they run. subList and both
 * toArray methods are unsupported.
 */
package com.zoho.commons.ds.collection;

import com.zoho.commons.ds.BigList;

import java.io.Serializable;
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
import java.util.stream.IntStream;

/**
 * List implementation that stores its elements in a list of inner lists,
 * whose capacities double up to a fixed size.
 */

public class BigListImpl<T> implements BigList<T>, RandomAccess, Cloneable, Serializable {

	/**
	 * Block i has capacity DYNAMIC_PHASES.get(i) below DYNAMIC_PHASES_SIZE and FIXED_PHASE_SIZE
	 * beyond; only the last block may be partly filled.
	 */
	private final List<List<T>> outerList = new ArrayList<>();

	private int outerListSize = 0;

	/**
	 * Always the last block in outerList; appends go here.
	 */
	private List<T> currInnerList;

	private int currInnerListMaxSize;

	private int size = 0;

	/**
	 * Bumped by every structural change; being transient, it restarts at zero after
	 * deserialization.
	 */
	private transient int modCount;

	// upper bound for the capacities of the growing initial inner lists
	private static final int DYNAMIC_PHASE_LIMIT = 6000;

	// size of initial inner list to be initiated
	private static final int DYNAMIC_PHASE_INITIAL_SIZE = 10;

	private static final List<Integer> DYNAMIC_PHASES = new ArrayList<Integer>();

	private static final int DYNAMIC_PHASES_SIZE;

	private static final int DYNAMIC_PHASES_SUM;

	private static final int FIXED_PHASE_SIZE;

	static {
		// to get initial inner lists size
		int currentSize = DYNAMIC_PHASE_INITIAL_SIZE;

		// Doubling from 10 while at most 6000 gives ten capacities, 10, 20, 40 up to 5120, summing
		// to 10230. The last of them, 5120, becomes the capacity of every later block.
		while (currentSize <= DYNAMIC_PHASE_LIMIT) {
			DYNAMIC_PHASES.add(currentSize);
			currentSize *= 2;
		}

		DYNAMIC_PHASES_SIZE = DYNAMIC_PHASES.size();
		DYNAMIC_PHASES_SUM = DYNAMIC_PHASES.stream().mapToInt(Integer::intValue).sum();
		FIXED_PHASE_SIZE = DYNAMIC_PHASES.get(DYNAMIC_PHASES.size() - 1);
	}

	public BigListImpl() {
		// The list always holds at least one block, so currInnerList is never null.
		addNewInnerList();
	}

	public BigListImpl(Collection<? extends T> c) {
		this();
		addAll(c);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public boolean add(T t) {
		modCount++;
		// Opening a block only when the last is full keeps every earlier block full.
		if (isCurrentInnerListFull()) {
			addNewInnerList();
		}

		currInnerList.add(t);
		size++;

		return true;
	}

	@Override
	public void add(int index, T element) {
		validateIndexForAdd(index);

		modCount++;
		// The new block is opened first so the final shift below has somewhere to go when the list
		// sits exactly at a block boundary.
		if (isCurrentInnerListFull()) {
			addNewInnerList();
		}

		int innerListIndex = getInnerListIndex(index);

		List<T> targetInnerList = outerList.get(innerListIndex);

		// Walking down from the last block, each step moves the last element of the preceding
		// block to the front of the next. When the target is not the last block, this leaves it
		// one short, and the insert restores its full size.
		for (int i = outerListSize - 1; i > innerListIndex; i--) {
			shiftRight(outerList.get(i - 1), outerList.get(i));
		}
		targetInnerList.add(getInnerListElementIndex(index), element);

		size++;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		modCount++;
		if (collection.isEmpty()) {
			return false;
		}
		if (isCurrentInnerListFull()) {
			addNewInnerList();
		}

		for (T element : collection) {
			add(element);
		}

		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		validateIndexForAdd(index);

		modCount++;
		
		for (T element : collection) {
			// Incrementing index keeps the inserted elements in the collection's order.
			add(index++, element);
		}
		
		return true;
	}

	@Override
	public boolean remove(Object o) {
		modCount++;
		boolean isTargetElementRemoved = false;
		List<T> prevInnerList = null;

		// Only the first occurrence is removed. Every later block then gives its first element to
		// the block before it, refilling the gap.
		for (List<T> currInnerList : outerList) {
			if (isTargetElementRemoved) {
				shiftLeft(prevInnerList, currInnerList);
			} else {
				isTargetElementRemoved = currInnerList.remove(o);
			}
			prevInnerList = currInnerList;
		}

		if (isTargetElementRemoved) {
			size--;
			removeLastInnerListIfEmpty();
		}
		
		return isTargetElementRemoved;
	}

	@Override
	public T remove(int index) {
		validateIndexPresence(index);

		modCount++;
		int innerListIndex = getInnerListIndex(index);

		List<T> targetInnerList = outerList.get(innerListIndex);
		T removedValue = targetInnerList.remove(getInnerListElementIndex(index));

		// Pulling one element leftward across each later boundary restores the rule that only the
		// last block may be partly filled.
		for (int i = innerListIndex; i < outerList.size() - 1; i++) {
			shiftLeft(outerList.get(i), outerList.get(i + 1));
		}

		size--;
		removeLastInnerListIfEmpty();

		return removedValue;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		modCount++;
		// removeAll and retainAll share one helper, differing only in whether contained elements
		// are removed or kept.
		return removeAll(collection, true, 0, size);
	}

	@Override
	public T get(int index) {
		validateIndexPresence(index);
		return outerList.get(getInnerListIndex(index)).get(getInnerListElementIndex(index));
	}

	@Override
	public T set(int index, T element) {
		validateIndexPresence(index);
		return outerList.get(getInnerListIndex(index)).set(getInnerListElementIndex(index), element);
	}

	@Override
	public boolean contains(Object o) {
		if (isEmpty()) {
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
		return removeAll(c, false, 0, size);
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public void clear() {
		modCount++;
		size = 0;
		outerListSize = 0;
		outerList.clear();
		addNewInnerList();
	}

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < outerList.size(); i++) {
			if (outerList.get(i).contains(o)) {
				
				// A match in a growing block is offset by the earlier capacities, e.g. block 2
				// adds 10 + 20 = 30; for block 0 the range is empty and adds 0.
				if (i < DYNAMIC_PHASES_SIZE) {
					return IntStream.rangeClosed(0, i - 1).map(DYNAMIC_PHASES::get).sum() + outerList.get(i).indexOf(o);
				}

				// Past the growing blocks, each earlier fixed block adds 5120 on top of 10230.
				return DYNAMIC_PHASES_SUM + (i - DYNAMIC_PHASES_SIZE) * FIXED_PHASE_SIZE + outerList.get(i).indexOf(o);
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		for (int i = outerList.size() - 1; i >= 0; i--) {
			if (outerList.get(i).contains(o)) {
				
				if (i < DYNAMIC_PHASES_SIZE) {
					return IntStream.rangeClosed(0, i - 1).map(DYNAMIC_PHASES::get).sum() + outerList.get(i).lastIndexOf(o);
				}

				return DYNAMIC_PHASES_SUM + (i - DYNAMIC_PHASES_SIZE) * FIXED_PHASE_SIZE + outerList.get(i).lastIndexOf(o);
			}
		}
		return -1;
	}

	@Override
	public Object[] toArray() {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public <E> E[] toArray(E[] a) {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public Iterator<T> iterator() {
		return new IteratorImpl();
	}

	@Override
	public ListIterator<T> listIterator() {
		return new ListIteratorImpl(0);
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		validateIndexForAdd(index);
		return new ListIteratorImpl(index);
	}

	/**
	 * DONOT USE THIS METHOD TO GET STRING FROM TOTAL LIST SINCE IT USE STRING
	 * BUILDER INSIDE STREAM
	 */
	@Override
	public String toString() {
		return "[" +
				stream().map(Objects::toString).collect(Collectors.joining(", "))
						+ "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof List)) {
			return false;
		}

		List<?> that = (List<?>) obj;
		if (size() != that.size()) {
			return false;
		}

		int expectedModCount = modCount;

		for (int i = 0; i < size(); i++) {
			if (!Objects.equals(get(i), that.get(i))) {
				return false;
			}
		}

		// A change to this list during the comparison would make the result unreliable, so it is
		// reported as ConcurrentModificationException.
		checkForConcurrentModification(expectedModCount);

		return true;
	}

	@Override
	public int hashCode() {

		int expectedModCount = modCount;

		int hashCode = 1;

		for (T element : this) {
			// Same formula as the List contract, so equal lists of other types give equal hash
			// codes.
			hashCode = 31 * hashCode + (element == null ? 0 : element.hashCode());
		}

		checkForConcurrentModification(expectedModCount);

		return hashCode;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A copy, not super.clone(): the inner lists must not be shared with the original.
		return new BigListImpl<>(this);
	}

	private void shiftLeft(List<T> previousList, List<T> currentList) {
		if (!currentList.isEmpty()) {
			// An empty current block means nothing follows it, so the move is skipped.
			previousList.add(currentList.remove(0));
		}
	}

	private void shiftRight(List<T> previous, List<T> current) {
		current.add(0, previous.remove(previous.size() - 1));
	}

	/**
	 * For index 25 the running sums are 10 then 30, so the block starts at 10 and the offset is
	 * 15. Beyond 10229 the offset is (index - 10230) % 5120.
	 */
	private int getInnerListElementIndex(int index) {

		if (index < DYNAMIC_PHASES_SUM) {
			int currSum = 0;
			int prevSum = 0;
			for (int i = 0; i < DYNAMIC_PHASES_SIZE; i++) {

				currSum += DYNAMIC_PHASES.get(i);
				if (currSum > index) {
					return index - prevSum;
				}
				prevSum += currSum - prevSum;
			}
		}

		return (index - DYNAMIC_PHASES_SUM) % FIXED_PHASE_SIZE;

	}

	/**
	 * Same running sums as above: index 25 falls in block 1 because 30 is the first sum past it.
	 * Index 15350 falls in block 10 + 5120 / 5120 = 11.
	 */
	private int getInnerListIndex(int index) {

		if (index < DYNAMIC_PHASES_SUM) {
			int sum = 0;
			for (int i = 0; i < DYNAMIC_PHASES_SIZE; i++) {
				sum += DYNAMIC_PHASES.get(i);
				if (sum > index) {
					return i;
				}
			}
		}
		return DYNAMIC_PHASES_SIZE + (index - DYNAMIC_PHASES_SUM) / FIXED_PHASE_SIZE;
	}

	private void addNewInnerList() {
		if (outerListSize < DYNAMIC_PHASES_SIZE) {
			currInnerListMaxSize = DYNAMIC_PHASES.get(outerListSize);
		} else {
			currInnerListMaxSize = FIXED_PHASE_SIZE;
		}
		currInnerList = new ArrayList<T>(currInnerListMaxSize);
		outerList.add(currInnerList);
		outerListSize++;
	}

	private boolean isCurrentInnerListFull() {
		return currInnerList.size() == currInnerListMaxSize ? true : false;
	}

	private void removeLastInnerListIfEmpty() {
		// The first block is never dropped, so an emptied list keeps a block to append into.
		if (currInnerList.isEmpty()) {
			if (outerListSize == 1) {
				return;
			}
			outerList.remove(--outerListSize);
			currInnerList = outerList.get(outerListSize - 1);
			// The previous block is full here, so its size equals its capacity and the next add
			// opens a new block.
			currInnerListMaxSize = currInnerList.size();
		}
	}

	private void checkForConcurrentModification(int expectedModCount) {
		if (modCount != expectedModCount) {
			throw new ConcurrentModificationException();
		}
	}

	private void validateIndexForAdd(int index) {
		if (index > size() || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
		}
	}

	private void validateIndexPresence(int index) {
		if (index >= size() || index < 0) {
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for length " + size());
		}
	}

	/**
	 * With isRemove true, elements the collection contains are removed; with false, those it lacks
	 * are removed. start counts visited elements up to end, the size when the call began.
	 */
	private boolean removeAll(Collection<?> collection, boolean isRemove, int start, int end) {

		if (collection == null) {
			throw new NullPointerException("Collection should not be null");
		}
		boolean isRemovedAny = false;
		Iterator<T> itr = listIterator(start);

		while (itr.hasNext() && start < end) {
			if (collection.contains(itr.next()) == isRemove) {
				itr.remove();
				isRemovedAny = true;
			}
			start++;
		}

		return isRemovedAny;
	}

	private class IteratorImpl implements Iterator<T> {

		protected int currentIndex = 0;

		protected int previouslyReturnedIndex = -1;

		/**
		 * Captured at creation. Any list change not made through this iterator makes its next
		 * checked call throw.
		 */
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

			checkForConcurrentModification();
			previouslyReturnedIndex = currentIndex;
			return get(currentIndex++);
		}

		@Override
		public void remove() {
			if (previouslyReturnedIndex < 0) {
				throw new IllegalStateException();
			}
			checkForConcurrentModification();

			try {
				BigListImpl.this.remove(previouslyReturnedIndex);
				// The removal shifted later elements down one place, so the cursor steps back to
				// the removed element's position.
				currentIndex = previouslyReturnedIndex;
				previouslyReturnedIndex = -1;
				expectedModCount = modCount;
			} catch (IndexOutOfBoundsException ex) {
				// A vanished index means the list shrank underneath the iterator.
				throw new ConcurrentModificationException();
			}
		}

		final void checkForConcurrentModification() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}
	}

	private class ListIteratorImpl extends IteratorImpl implements ListIterator<T> {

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
			checkForConcurrentModification();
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
			checkForConcurrentModification();
			BigListImpl.this.set(previouslyReturnedIndex, t);
		}

		@Override
		public void add(T t) {
			checkForConcurrentModification();
			// The cursor moves past the new element, so next() returns the element that followed
			// it. The iterator's own change is absorbed into expectedModCount.
			BigListImpl.this.add(currentIndex++, t);
			expectedModCount = modCount;
			previouslyReturnedIndex = -1;
		}
	}
}
