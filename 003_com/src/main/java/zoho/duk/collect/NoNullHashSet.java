/*
 * A HashSet that throws NullArgumentException for a null argument to contains, add and remove. The
 * bulk methods first check the given collection for null elements, unless it is marked
 * NoNullCollection. A plain HashSet allows one null element and answers false for contains(null);
 * here both cases throw instead.
 */
package zoho.duk.collect;

import com.zoho.commons.exception.NullArgumentException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class NoNullHashSet<E> extends HashSet<E> implements NoNullCollection<E> {

    public NoNullHashSet() {
    }

    public NoNullHashSet(Collection<? extends E> c) {
        super(c);
    }

    public NoNullHashSet(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public NoNullHashSet(int initialCapacity) {
        super(initialCapacity);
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
        // A null inside the argument is rejected even for removeAll and retainAll, where a null
        // could never match an element of this set.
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
    public boolean retainAll(Collection<?> c) {
        validateCollectionForNull(c);
        return super.retainAll(c);
    }

    protected void validateForNull(Object o) {
        if (o == null)
            throw new NullArgumentException();
    }

    /**
     * A null collection fails in requireNonNull with NullPointerException, while a null element
     * raises NullArgumentException. A NoNullCollection argument skips the contains(null) scan.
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
