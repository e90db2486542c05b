/*
 * Keeps a growable random-access list as an ordered chain of ArrayList chunks. Chunk capacities
 * double from 10 to 5120 and then stay at 5120. Positions map to a chunk and an offset by
 * arithmetic over those capacities, which works only because every chunk before the last is kept
 * full. Appends fill the last chunk and open a new one when it is at capacity. Inserts and
 * removals in the middle ripple one element across each later chunk to keep that packing, and an
 * emptied last chunk is dropped. A modification counter shared with the iterators, equals and
 * hashCode makes them throw ConcurrentModificationException when the list changes under them.
 */
package com.zoho.commons.ds;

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

/*
 * List stored as a list of inner lists. The capacity of each new inner list doubles,
 * starting at DYNAMIC_PHASE_INITIAL_SIZE, as long as it does not exceed DYNAMIC_PHASE_LIMIT;
 * after that every inner list has the largest of those capacities (FIXED_PHASE_SIZE).
 * */
 
public class BigListImpl<T> implements BigList<T>, RandomAccess, Cloneable, Serializable {
	
	/**
	 * Chunk capacities double from DYNAMIC_PHASE_INITIAL_SIZE while they stay at or below this
	 * bound, so the last doubled capacity is 5120; the next, 10240, exceeds it.
	 */
	private static final int DYNAMIC_PHASE_LIMIT = 6000;
	private static final int DYNAMIC_PHASE_INITIAL_SIZE = 10;
	private static final List<Integer> DYNAMIC_PHASES = new ArrayList<>();
	private static final int DYNAMIC_PHASES_SIZE;
	private static final int DYNAMIC_PHASES_SUM;
	private static final int FIXED_PHASE_SIZE;
	
	static {
		// Builds the ten capacities 10, 20, …, 5120. Their sum, 10230, is the number of positions
		// covered by the doubling chunks, and every chunk after them holds 5120.
		int currentSize = DYNAMIC_PHASE_INITIAL_SIZE;
		
		while(currentSize <= DYNAMIC_PHASE_LIMIT) {
			DYNAMIC_PHASES.add(currentSize);
			currentSize *= 2;
		}
		
		DYNAMIC_PHASES_SIZE = DYNAMIC_PHASES.size();
		DYNAMIC_PHASES_SUM = DYNAMIC_PHASES.stream().mapToInt(Integer::intValue).sum(); 
		FIXED_PHASE_SIZE = DYNAMIC_PHASES.get(DYNAMIC_PHASES.size() - 1);
	}
	
	/**
	 * Chunks in order; every chunk before the last is kept full so the arithmetic in
	 * getInnerListIndex and getInnerListElementIndex stays valid.
	 */
	private final List<List<T>> outerList = new ArrayList<List<T>>();
	/**
	 * Mirrors outerList.size(); it selects the next chunk's capacity in addNewInnerList and tracks
	 * drops in removeLastInnerListIfEmpty.
	 */
	private int outerListSize = 0;
	/**
	 * Always the last chunk of outerList; appends go here.
	 */
	private List<T> currInnerList;
	/**
	 * Size at which the current chunk counts as full; after a trailing chunk is dropped this
	 * becomes the new last chunk's size.
	 */
	private int currInnerListMaxSize;
	private int size = 0;
	/**
	 * Bumped by adds, removes and clear but not by set; iterators, equals and hashCode compare it
	 * against a snapshot. Not serialized.
	 */
	private transient int modCount;
	
	/**
	 * Starts with one empty chunk of capacity 10, so currInnerList is never null.
	 */
	public BigListImpl() {
		addNewInnerList();
	}

	public BigListImpl(Collection<? extends T> c) {
		this();
		this.addAll(c);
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
		
		// A new chunk opens only when the last one is at capacity; e.g. the 11th add creates a
		// chunk of capacity 20.
		if(isCurrentInnerListFull()) {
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
		
		// Making room first ensures the last chunk can take the element pushed out of each full
		// chunk below it.
		if(isCurrentInnerListFull()) {
			addNewInnerList();
		}
		
		int innerListIndex = getInnerListIndex(index);
		List<T> targetInnerList = outerList.get(innerListIndex);
		
		// Working from the end backwards, moves the last element of each earlier chunk to the
		// front of the next chunk, so the target chunk loses one element before the insert and
		// stays within capacity. E.g. inserting at 5 in a list of 15 moves position 9 to the front
		// of chunk 1, then puts the new element at offset 5 of chunk 0.
		for(int i = outerListSize - 1; i > innerListIndex; i--) {
			shiftRight(outerList.get(i - 1), outerList.get(i));
		}
		targetInnerList.add(getInnerListElementIndex(index), element);
		size++;
	}
	
	@Override
	public boolean addAll(Collection<? extends T> collection) {
		// Counts as a modification even when the collection is empty and nothing is added.
		modCount++;
		if(collection.isEmpty()) {
			return false;
		}
		else if(isCurrentInnerListFull()) {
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
	    // Inserting at an advancing position keeps the collection's order, and each insert pays
	    // the full ripple of add(int, T). Returns true even for an empty collection.
	    for (T element : collection) {
	        add(index++, element);
	    }
		return true;
	}
	
	@Override
	public boolean remove(Object o) {
		modCount++;
		boolean isTargetElementRemoved = false;
		List<T> prevInnerList = null;
		// Only the first chunk holding o loses it, at its first occurrence there. Each later chunk
		// then hands its first element to the chunk before it, restoring the full-prefix layout.
		for(List<T> currInnerList : outerList) {
			if (isTargetElementRemoved) {
				shiftLeft(prevInnerList, currInnerList);
			} else {
				isTargetElementRemoved = currInnerList.remove(o);
			}
			prevInnerList = currInnerList;
		}

		// The ripple may have emptied the last chunk, which is then dropped.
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
		// Same left ripple as remove(Object), starting at the chunk that lost the element.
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
		// Tests every element present now and removes those the collection contains.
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
		// Replaces in place without touching modCount, so open iterators stay valid.
		return outerList.get(getInnerListIndex(index)).set(getInnerListElementIndex(index), element);
	}

	@Override
	public boolean contains(Object o) {
		if(isEmpty()) {
			return false;
		}
		for(List<T> innerList : outerList) {
			if(innerList.contains(o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for(Object obj : c) {
			if(!contains(obj)) {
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
		// Drops every chunk and reopens a first chunk of capacity 10, as the constructor does.
		modCount++;
		size = 0;
		outerListSize = 0;
		outerList.clear();
		
		addNewInnerList();
	}

    @Override
    public int indexOf(Object o) {
        // Takes the first chunk containing o and adds the positions before that chunk. In the
        // doubling region that is the sum of earlier capacities (chunk 0 sums nothing), e.g.
        // offset 3 in chunk 2 gives 10 + 20 + 3 = 33. Otherwise it is 10230 plus 5120 per fixed
        // chunk before it.
        for(int i = 0; i < outerList.size(); i++) {
            if(outerList.get(i).contains(o)) {
                if(i < DYNAMIC_PHASES_SIZE) {
                   return IntStream
                   		.rangeClosed(0, i - 1) 
                   		.map(DYNAMIC_PHASES::get)
                   		.sum() + outerList.get(i).indexOf(o);
                }
                return DYNAMIC_PHASES_SUM + (i - DYNAMIC_PHASES_SIZE) * FIXED_PHASE_SIZE + outerList.get(i).indexOf(o);
            }
        }
        return -1;
    }
    
    @Override
    public int lastIndexOf(Object o) {
        // Same arithmetic as indexOf, but chunks are scanned from the last so the last occurrence
        // is found.
        for(int i = outerList.size() - 1; i >= 0; i--) {
            if(outerList.get(i).contains(o)) {
                if(i < DYNAMIC_PHASES_SIZE) {
                    return IntStream
                            .rangeClosed(0, i - 1) 
                            .map(DYNAMIC_PHASES::get)
                            .sum() + outerList.get(i).lastIndexOf(o);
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
	public <E> E[] toArray(@SuppressWarnings("unused") E[] a) {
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
	
    @Override
    public String toString() {
        // Objects::toString renders null elements as "null".
        return "[" + stream().map(Objects::toString).collect(Collectors.joining(", ")) + "]";
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;            
        }
        if (!(o instanceof List<?>)) {
            return false;            
        }
        final List<?> that = (List<?>) o;
        if (this.size() != that.size()) {
            return false;
        }
        // Compares position by position through get against any List, then throws if this list
        // changed during the loop.
        int itModCount = modCount;
        for (int i = 0; i < this.size(); i++) {
            if (!Objects.equals(this.get(i), that.get(i))) {
                return false;
            }
        }
        checkForConcurrentModification(itModCount);
        return true;
    }
    
    @Override
    public int hashCode() {
        // Uses the List hash formula so it agrees with other lists equals accepts; e.g. [1, 2]
        // gives 31 * (31 * 1 + 1) + 2 = 994.
        int itModCount = modCount;
        int hashCode = 1;
        for (T elem : this) {
            hashCode = 31 * hashCode + ((elem == null) ? 0 : elem.hashCode());    
        }
        checkForConcurrentModification(itModCount);
        return hashCode;
    }
	
	
	@Override
    public Object clone() throws CloneNotSupportedException {
	    // A copy, not super.clone(): the inner lists must not be shared with the original.
	    return new BigListImpl<>(this);
    }

    /**
     * Cursor over positions that reads through get, so each step costs a chunk lookup;
     * expectedModCount is snapshotted when the iterator is created.
     */
    private class IteratorImpl implements Iterator<T> {
	    
        protected int currentIndex = 0;
        /**
         * Is -1 when there is nothing to remove or set: before the first next or previous, and
         * after remove or add.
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
            // Removal shifts later elements left, so the cursor moves to the removed position
            // whether the element came from next or previous. The iterator then adopts the new
            // modCount so its own change is not reported.
            try {
                BigListImpl.this.remove(previouslyReturnedIndex);
                currentIndex = previouslyReturnedIndex;
                previouslyReturnedIndex = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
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
        
        /**
         * IteratorImpl's field initializers, including the modCount snapshot, run first, then the
         * start position replaces 0; listIterator(int) has already checked it lies within 0..size.
         */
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
            // Steps back before reading, so previous() right after next() returns the same
            // element.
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
 
        /**
         * Uses the element from the last next or previous; with none the index is -1 and
         * BigListImpl.set throws IndexOutOfBoundsException. No resync is needed because set leaves
         * modCount alone.
         */
        @Override
        public void set(T t) {
            checkForConcurrentModification();
            BigListImpl.this.set(previouslyReturnedIndex, t);
        }
 
        @Override
        public void add(T t) {
            checkForConcurrentModification();
            // Inserts before the cursor and steps past it, so a following next() is unaffected and
            // previous() returns the new element.
            BigListImpl.this.add(currentIndex++, t);
            expectedModCount = modCount;
            previouslyReturnedIndex = -1;
        }    	    
	}   
    
	/**
	 * Moves the first element of currentList to the end of previousList; an empty currentList
	 * leaves both unchanged.
	 */
	private void shiftLeft(List<T> previousList, List<T> currentList) {
		if(!currentList.isEmpty()) {
			previousList.add(currentList.remove(0));
		}
	}
	
	/**
	 * Moves the last element of previous to the front of current; previous must not be empty,
	 * which holds for the full chunks add(int, T) passes.
	 */
	private void shiftRight(List<T> previous, List<T> current) {
		current.add(0, previous.remove(previous.size() - 1));
	}
	
	/**
	 * Offset of index inside its chunk. In the doubling region it subtracts the capacities of
	 * earlier chunks, e.g. 35 passes running sums 10 and 30 and stops at 70, giving 35 - 30 = 5.
	 * Past 10230 it is the remainder by 5120, e.g. 15351 gives 1.
	 */
	private int getInnerListElementIndex(int index) {
		//Dynamic Phase
		if(index < DYNAMIC_PHASES_SUM) {
			int currSum = 0, prevSum = 0;
			for(int i = 0; i < DYNAMIC_PHASES_SIZE; i++) {
				currSum += DYNAMIC_PHASES.get(i);
				if(currSum > index) {
					return index - prevSum;
				}
				// Leaves prevSum equal to currSum, the positions covered by chunks 0..i.
				prevSum += currSum - prevSum;
			}
		}
		return (index - DYNAMIC_PHASES_SUM) % FIXED_PHASE_SIZE;
	}
	
	/**
	 * Chunk holding index: the first chunk whose running capacity sum exceeds it, e.g. 35 falls in
	 * chunk 2 (sums 10, 30, 70). Past 10230 it is 10 plus whole fixed chunks, e.g. 15351 gives 11.
	 */
	private int getInnerListIndex(int index) {
		//Dynamic Phase
		if(index < DYNAMIC_PHASES_SUM) {
			int sum = 0;
			for(int i = 0; i < DYNAMIC_PHASES_SIZE; i++) {
				sum += DYNAMIC_PHASES.get(i);
				if(sum > index) {
					return i;
				}
			}
		}
		return DYNAMIC_PHASES_SIZE + (index - DYNAMIC_PHASES_SUM) / FIXED_PHASE_SIZE;
	}
	
	/**
	 * Chunk number n, counting from 0, gets the nth doubling capacity, and every chunk after the
	 * tenth gets 5120. The ArrayList is presized to that capacity.
	 */
	private void addNewInnerList() {
		if(outerListSize < DYNAMIC_PHASES_SIZE) {
			currInnerListMaxSize = DYNAMIC_PHASES.get(outerListSize);
		}
		else {
			currInnerListMaxSize = FIXED_PHASE_SIZE;
		}
		currInnerList = new ArrayList<T>(currInnerListMaxSize);
		outerList.add(currInnerList);
		outerListSize++;
	}
	
	private boolean isCurrentInnerListFull() {
		return currInnerList.size() == currInnerListMaxSize;
	}
	
	/**
	 * Drops the last chunk only when it is empty and not the only one, then makes the previous
	 * chunk current. That chunk is full, so its size equals its capacity and the next add opens a
	 * new chunk.
	 */
	private void removeLastInnerListIfEmpty() {
		if(currInnerList.isEmpty()) {
			if(outerListSize == 1) {
				return;
			}
			outerList.remove(--outerListSize);
			
			currInnerList = outerList.get(outerListSize - 1);
			currInnerListMaxSize = currInnerList.size();
		}
	}
	
    private void checkForConcurrentModification(int expectedModCount) {
        if (modCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }	
    
    /**
     * Accepts size itself, the append position, unlike validateIndexPresence.
     */
    private void validateIndexForAdd(int index) {
        if(index > size() || index < 0) {
            throw new IndexOutOfBoundsException(
                    "Index: "+index+", Size: "+size());
      	  }
  	}
    
    private void validateIndexPresence(int index) {
        if(index >= size() || index < 0) {
            throw new IndexOutOfBoundsException(
                    "Index " + index + " out of bounds " + "for length "
                            + size());
        }
    }
    
    /**
     * Walks from start with a list iterator, removing an element when contains(element) equals
     * isRemove. Here start counts elements examined, not positions, because itr.remove pulls the
     * cursor back; so each of the end - start elements present at the call is tested once.
     */
    private boolean removeAll(Collection<?> collection, boolean isRemove, int start, int end) {
        if (collection == null) {
            throw new NullPointerException("Collection should not be null");
        }
        boolean isRemovedAny = false;
        ListIterator<T> itr = listIterator(start);
        while(itr.hasNext() && start < end) {
            if(collection.contains(itr.next()) == isRemove) {
                itr.remove();
                isRemovedAny = true;
            }
            start++;
        }
        return isRemovedAny;
    }
    
}
