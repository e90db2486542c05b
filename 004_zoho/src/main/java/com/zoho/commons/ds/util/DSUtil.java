/*
 * Copies a range of a list into a typed array or a new BigListImpl after shared bounds checks. The
 * array's component type comes from componentType, which widens a class until every copied element
 * fits, so stores into the array cannot fail.
 */
package com.zoho.commons.ds.util;

import com.zoho.commons.ds.collection.BigListImpl;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

public class DSUtil {
	public static <T> T[] getRangedArray(List<? extends T> list, int fromIndex, int toIndex) {
		validateRange(list.size(), fromIndex, toIndex);
		// Ranges longer than OBJ_ARR_MAX_LENGTH are refused before any allocation.
		if ((toIndex - fromIndex) > DSConstants.NonHumongousLimit.OBJ_ARR_MAX_LENGTH) {
			throw new RuntimeException("This array object may produce humongous object");
        }
		// The first element's class fixes the component type, widened to a superclass of every
		// copied element.
		T[] array = (T[]) Array.newInstance(componentType(list, fromIndex, toIndex), toIndex - fromIndex);
		int arrIndex = 0;
		// A list iterator started at fromIndex walks the range once instead of calling get per
		// index.
		Iterator<? extends T> itr = list.listIterator(fromIndex);
        for (; itr.hasNext() && fromIndex < toIndex; fromIndex++){
        	array[arrIndex++] = itr.next();
        }
		return array;
	}
	
	public static <T> List<T> getNewSubList(List<? extends T> list, int fromIndex, int toIndex) {
		validateRange(list.size(), fromIndex, toIndex);
		// Unlike getRangedArray, no length cap applies to this copy.
		List<T> sublist = new BigListImpl<>();
		Iterator<? extends T> itr = list.listIterator(fromIndex);
        for (; itr.hasNext() && fromIndex < toIndex; fromIndex++){
        	sublist.add(itr.next());
        }
		return sublist;
	}

	private static void validateRange(int size, int fromIndex, int toIndex) {
        // With size 5, (2, 2) passes and yields an empty copy, while (3, 6) fails on toIndex.
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        if (toIndex > size)
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex(" + fromIndex +
                                               ") > toIndex(" + toIndex + ")");
    }

	/**
	 * The first element's class, widened to a superclass of every non-null element in
	 * [fromIndex, toIndex); Object when there is none.
	 */
	public static Class<?> componentType(List<?> list, int fromIndex, int toIndex) {
		// Seeds from index 0 even when fromIndex is later, and falls back to the first non-null
		// element in range when element 0 is null.
		Class<?> type = (list.isEmpty() || list.get(0) == null) ? null : list.get(0).getClass();
		Iterator<?> itr = list.listIterator(fromIndex);
		for (int i = fromIndex; i < toIndex && itr.hasNext(); i++) {
			Object e = itr.next();
			if (e == null) {
				continue;
			}
			if (type == null) {
				type = e.getClass();
			}
			// Only superclasses are tried, never interfaces: a String and a StringBuilder widen to
			// Object. The walk ends because Object matches any non-null element.
			while (!type.isInstance(e)) {
				type = type.getSuperclass();
			}
		}
		return type == null ? Object.class : type;
	}
	
}
