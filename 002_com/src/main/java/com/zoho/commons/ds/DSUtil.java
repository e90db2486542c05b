package com.zoho.commons.ds;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

public class DSUtil {

	/**
	 * Returns the sub array from the specified list from given start and end
	 * indices
	 * 
	 * @param <T>       Data type of the list
	 * @param list      List from which the data is to be retrieved from
	 * @param fromIndex Index from where the data needs to be retrieved (inclusive)
	 * @param toIndex   Index till which the data needs to be retrieved (exclusive)
	 * @return Array of type T from the given list from the specified indices
	 */
	public static <T> T[] getRangedArray(List<? extends T> list, int fromIndex, int toIndex) {
		validateRange(list.size(), fromIndex, toIndex);
		// Rejected before allocation so the array stays below the humongous size.
		if(toIndex - fromIndex > DSConstants.NonHumongousLimit.OBJ_ARR_MAX_LENGTH) {
			throw new RuntimeException("This array object may produce humongous object");
		} 
		// The first element's class fixes the component type, widened to a superclass of every
		// copied element.
		T[] array = ((T[]) Array.newInstance(com.zoho.commons.ds.util.DSUtil.componentType(list, fromIndex, toIndex), toIndex - fromIndex));
		int arrIndex = 0;
		// Walks forward from fromIndex with one iterator instead of calling get for each index.
		Iterator<? extends T> itr = list.listIterator(fromIndex);
		while (itr.hasNext() && fromIndex < toIndex) {
			array[arrIndex++] = itr.next();
			fromIndex++;
		}
		return array;
	}
	
	/**
	 * Returns the Big list from the specified list from given start and end indices
	 * 
	 * @param <T>       Data type of the list
	 * @param list      List from which the data is to be retrieved from
	 * @param fromIndex Index from where the data needs to be retrieved (inclusive)
	 * @param toIndex   Index till which the data needs to be retrieved (exclusive)
	 * @return Big list of type T from the given list from the specified indices
	 */
	public static <T> List<T> getNewSubList(List<? extends T> list, int fromIndex, int toIndex) {
		validateRange(list.size(), fromIndex, toIndex);
		// The copy is a new BigListImpl, so later changes to either list do not affect the other.
		List<T> sublist = new BigListImpl<>();
		Iterator<? extends T> itr = list.listIterator(fromIndex);
		while(itr.hasNext() && fromIndex < toIndex) {
			sublist.add(itr.next());
			fromIndex++;
		}
		return sublist;
	}
	
	/**
	 * Same checks as List.subList: fromIndex may equal toIndex, giving an empty range.
	 */
	private static void validateRange(int size, int fromIndex, int toIndex) {
		if(fromIndex < 0) {
			throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
	    }
	    if(toIndex > size) {
	    	throw new IndexOutOfBoundsException("toIndex = " + toIndex);
	    }
	    if(fromIndex > toIndex) {
	    	throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
	    }
		
	}
}
