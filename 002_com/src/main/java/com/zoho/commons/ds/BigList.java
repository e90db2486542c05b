/*
 * Marker subtype of java.util.List that adds no members; BigListImpl implements it.
 */
package com.zoho.commons.ds;

import java.util.List;

public interface BigList<T> extends List<T>{
	
}
