package zoho.internal.commons;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Internal implementation of <tt>SingletonEncapsulate</tt> class
 *
 * @param <T>  singleton type
 */
public class SingletonEncapsulateImpl<T extends Singleton> implements SingletonEncapsulate<T> {

    /**
     * volatile lets threads that read without the lock see a fully built singleton.
     */
    private volatile T singleton;
    /**
     * A private lock, so outside code cannot hold this monitor.
     */
    private final Object lock = new Object();

    @Override
    public boolean isInitialized() {
        return singleton != null;
    }

    /**
     * Initializes a singleton for subsequent use
     *
     * @param singleton  Locator Singleton
     * @throws IllegalStateException  if already initialized
     */
    @Override
    public void initialize(T singleton) {
        if (this.singleton == null) {
            synchronized (lock) {
                // Checked again under the lock because two threads can both pass the outer check.
                if (this.singleton == null) {
                    // A null argument throws and leaves the holder uninitialized.
                    this.singleton = Objects.requireNonNull(singleton);
                } else { throw new IllegalStateException("Singleton already initialized :: " + this.singleton); }
            }
        } else { throw new IllegalStateException("Singleton already initialized :: " + this.singleton); }
    }

    /**
     * Provides initialized singleton
     * @return   Singleton
     * @throws IllegalStateException  if not initialized
     */
    @Override
    public T getIfInitialized() {
        if (this.singleton != null) { return this.singleton; }
        else { throw new IllegalStateException("Singleton not initialized"); }
    }

    /**
     * Initializes a singleton if not previously initialized and returns the same
     * @param supplier  Singleton Supplier
     * @return  Singleton
     */
    @Override
    public T initializeIfNotAndGet(Supplier<T> supplier) {
        if (this.singleton == null) {
            synchronized (lock) {
                if (this.singleton == null) {
                    // The supplier runs under the lock. If it throws or returns null, the field
                    // stays null and a later call tries again. The supplier is only checked when
                    // still uninitialized.
                    this.singleton = Objects.requireNonNull(Objects.requireNonNull(supplier).get());
                }
            }
        }
        return this.singleton;
    }

    @Override
    public Optional<T> get() {
        // Empty until initialized. No method in this class resets the field.
        return Optional.ofNullable(singleton);
    }
}
