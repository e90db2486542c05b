/*
 * Copies a validated index range of a list either into a new array or into a new list. Both public
 * methods first run validateRange, then walk a list iterator from fromIndex until toIndex or the
 * end of the list. For arrays, getElementClass scans the same range to pick a component type, and
 * a size limit is checked before anything is allocated.
 */
package com.zoho.commons.ds.util;

import com.zoho.commons.ds.collection.BigListImpl;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

public class DSUtil {
	
	/**
	 * Copies [fromIndex, toIndex) into an array typed by the first element's runtime class, widened
	 * to a superclass that fits every copied element (Object for an empty list). For
	 * example, 2 to 5 gives 3 elements.
	 */
	public static <T> T[] getRangedArray(List<? extends T> list, int fromIndex, int toIndex) {
		
		validateRange(list.size(), fromIndex, toIndex);
		
		// Rejects an oversized range before allocation, so no array longer than the limit is
		// created.
		if((toIndex - fromIndex) > DSConstants.NonHumongousLimit.OBJ_ARR_MAX_LENGTH) {
			throw new RuntimeException("This array object may produce humongous object");
		}
		
		// The component type comes from getElementClass, so the array can hold every element in
		// the range; when the range is empty, the array has length 0.
		T[] array = (T[]) Array.newInstance(getElementClass(list, fromIndex, toIndex), toIndex - fromIndex);
		int arrIndex = 0;
		Iterator<? extends T> itr = list.listIterator(fromIndex);
		for(; itr.hasNext() && fromIndex < toIndex ; fromIndex++) {
			array[arrIndex++] = itr.next();
		}
		return array;
	}
	
	/**
	 * Copies the range into a new BigListImpl filled by add, so later changes to the source list
	 * do not show in the result.
	 */
	public static <T> List<T> getNewSubList(List<? extends T> list, int fromIndex, int toIndex) {
		
		validateRange(list.size(), fromIndex, toIndex);
		
		List<T> sublist = new BigListImpl();
		Iterator<? extends T> itr = list.listIterator(fromIndex);
		for(; itr.hasNext() && fromIndex < toIndex ; fromIndex++) {
			sublist.add(itr.next());
		}
		return sublist;
	}
	
	/**
	 * An equal fromIndex and toIndex pass these checks and give an empty result; for example, 3 to
	 * 3 on a list of size 3 is allowed.
	 */
	private static void validateRange(int size, int fromIndex, int toIndex) {
		if (fromIndex < 0) {
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        }
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex(" + fromIndex +
                               ") > toIndex(" + toIndex + ")");
        }
	}
	
	private static Class<?> getElementClass(List<?> list, int fromIndex, int toIndex) {
		// Starts from the class of the list's element 0 and not of fromIndex.
		Class<?> cls = (list.isEmpty() || list.get(0) == null) ? Object.class : list.get(0).getClass();
		Iterator<?> itr = list.listIterator(fromIndex);
		for(; itr.hasNext() && fromIndex < toIndex ; fromIndex++) {
			Object element = itr.next();
			// Climbs superclasses until the element fits, ending at Object at the latest; for
			// example, Integer and Long give Number. Null elements are skipped, and interfaces are
			// never chosen.
			while(element != null && !cls.isInstance(element)) {
				cls = cls.getSuperclass();
			}
		}
		return cls;
	}

}
