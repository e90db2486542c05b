package zoho.duk.tl;

/**
 * InheritableThreadLocal variant of <tt>{@link LeakAwareThreadLocal}</tt>.
 *
 * @param <T> the type of the thread local's value
 *
 * @see InheritableThreadLocal
 */
final public class LeakAwareInheritableThreadLocal<T> extends InheritableThreadLocal<T> {
    @Override
    public void set(T value){
        // Registering before storing puts this instance in the calling thread's registry set, so
        // LeakAwareThreadLocalRegistry.nuke() removes its value. Only set() registers: a value
        // reached through get() alone, or inherited by a child thread, is not tracked.
        LeakAwareThreadLocalRegistry.registerThreadLocal(this);
        super.set(value);
    }
}
