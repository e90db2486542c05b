/*
 * Holds at most one non-null instance of a Singleton subtype. It is set once, either eagerly
 * through initialize or lazily through initializeIfNotAndGet, and after that every getter returns
 * that same object.
 */
package zoho.internal.commons;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public class SingletonEncapsulateImpl<T extends Singleton> implements SingletonEncapsulate<T>
{
    private T singleton;

    @Override
    public boolean isInitialized()
    {
        return singleton != null;
    }

    @Override
    public void initialize(T singleton)
    {
        // Only the first initialization is accepted; a second call throws even when it passes the
        // same instance.
        if(this.singleton == null)
        {
            this.singleton = Objects.requireNonNull(singleton);
        }
        else
        {
            throw new IllegalStateException("Singleton already initialized :: "+this.singleton);
        }
    }

    @Override
    public T getIfInitialized()
    {
        if(singleton != null)
        {
            return singleton;
        }
        else
        {
            throw new IllegalStateException("Singleton not initialized");
        }
    }

    @Override
    public T initializeIfNotAndGet(Supplier<T> supplier)
    {
        if(singleton == null)
        {
            // The supplier runs only while nothing is held. A null supplier or a null result
            // throws before assignment, so the holder stays empty.
            singleton = Objects.requireNonNull(Objects.requireNonNull(supplier).get());
        }
        return singleton;
    }

    @Override
    public Optional<T> get()
    {
        return Optional.ofNullable(singleton);
    }
}
