/*
 * An ArrayList that rejects null. Methods that take a single element throw NullArgumentException
 * for a null argument. Bulk methods check the given collection first and skip the element scan for
 * collections marked NoNullCollection. Lookups such as contains, indexOf and lastIndexOf also
 * throw on null, where a plain ArrayList would return false or -1.
 */
package zoho.duk.collect;

import com.zoho.commons.exception.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class NoNullArrayList<E> extends ArrayList<E> implements NoNullCollection<E> {

    public NoNullArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    public NoNullArrayList() {
    }

    /**
     * The check runs after super(c) has already copied the elements. If c holds a null, the
     * constructor throws and the list is never handed back.
     */
    public NoNullArrayList(Collection<? extends E> c) {
        super(c);
        validateCollectionForNull(c);
    }

    @Override
    public boolean contains(Object o) {
        validateForNull(o);
        return super.contains(o);
    }

    @Override
    public boolean add(E e) {
        validateForNull(e);
        return super.add(e);
    }

    @Override
    public boolean remove(Object o) {
        validateForNull(o);
        return super.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        validateCollectionForNull(c);
        return super.removeAll(c);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        validateCollectionForNull(c);
        return super.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        validateCollectionForNull(c);
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        validateCollectionForNull(c);
        return super.addAll(index, c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        validateCollectionForNull(c);
        return super.retainAll(c);
    }

    @Override
    public E set(int index, E element) {
        validateForNull(element);
        return super.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        validateForNull(element);
        super.add(index, element);
    }

    @Override
    public int indexOf(Object o) {
        validateForNull(o);
        return super.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        validateForNull(o);
        return super.lastIndexOf(o);
    }

    /**
     * Null elements raise NullArgumentException rather than the NullPointerException a null
     * collection raises below.
     */
    protected void validateForNull(Object o) {
        if (o == null)
            throw new NullArgumentException();
    }

    /**
     * A null collection fails in requireNonNull with NullPointerException. Collections marked
     * NoNullCollection are trusted to hold no null and skip the contains(null) scan, which is
     * linear for list types.
     */
    protected void validateCollectionForNull(Collection<?> c) {
        Objects.requireNonNull(c);
        if (c instanceof NoNullCollection)
            return;
        if (c.contains(null)) {
            throw new NullArgumentException();
        }
    }
}
