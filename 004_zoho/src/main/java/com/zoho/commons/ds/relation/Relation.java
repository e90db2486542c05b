/*
 * Contract shared by the relation classes: look up, link, and unlink by base or ref.
 */
package com.zoho.commons.ds.relation;

import java.util.Iterator;

public interface Relation<B,R> {
	public Iterator<R> get(B base);
	public void add(B base, R ref);
	public void remove(B base);
	public void removeForRef(R ref);
}
