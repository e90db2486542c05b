package zoho.duk.tl;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Variant of <tt>{@link ThreadLocal}</tt> which registers all instances it was initialized on. Useful to
 * clear up all thread locals once a request/processing is done. Use <tt>{@link LeakAwareThreadLocal#withInitial(Supplier)}</tt>
 * to create instances of this.
 *
 * @param <T> the type of the thread local's value
 *
 * @see {@link LeakAwareThreadLocalRegistry}
 */
public final class LeakAwareThreadLocal<T> extends ThreadLocal<T> {

    @Override
    public void set(T value) {
        LeakAwareThreadLocalRegistry.registerThreadLocal(this);
        super.set(value);
    }

    @Override
    protected T initialValue() {
        // Runs on the first get() in a thread, or the first after remove(), so get-only use is
        // tracked too.
        LeakAwareThreadLocalRegistry.registerThreadLocal(this);
        return super.initialValue();
    }

    /**
     * Returns the supplied variant, which registers on both get() and set().
     */
    public static <S> ThreadLocal<S> withInitial(Supplier<? extends S> supplier) {
        return new LeakAwareSuppliedThreadLocal<>(supplier);
    }

    static final class LeakAwareSuppliedThreadLocal<T> extends ThreadLocal<T> {

        private final Supplier<? extends T> supplier;

        LeakAwareSuppliedThreadLocal(Supplier<? extends T> supplier) {
            // A null supplier fails here rather than on the first get().
            this.supplier = Objects.requireNonNull(supplier);
        }

        @Override
        protected T initialValue() {
            LeakAwareThreadLocalRegistry.registerThreadLocal(this);
            return supplier.get();
        }

        @Override
        public void set(T value){
            LeakAwareThreadLocalRegistry.registerThreadLocal(this);
            super.set(value);
        }
    }
}
