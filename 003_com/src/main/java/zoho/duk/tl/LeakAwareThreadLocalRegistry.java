package zoho.duk.tl;

import java.util.HashSet;
import java.util.Set;

/**
 * Class which keeps track of instances of <tt>{@link LeakAwareThreadLocal}</tt> and nukes
 * all they contain
 */
public class LeakAwareThreadLocalRegistry {

    /**
     * One set per thread, because remove() only clears the calling thread's value. HashSet drops
     * repeat registrations of the same instance.
     */
    private static final ThreadLocal<Set<ThreadLocal<?>>> THREAD_LOCAL_SET =  ThreadLocal.withInitial(HashSet::new);

    public static void registerThreadLocal(ThreadLocal<?> t) {
        THREAD_LOCAL_SET.get().add(t);
    }

    /**
     * Clears the mutable underlying values of all tracked ThreadLocals and clears the reference
     * to them in the set. A new set is created if needed.
     */
    public static void nuke() {
        // Creates an empty set when nothing was registered, so nuke() on a fresh thread does
        // nothing.
        Set<ThreadLocal<?>> threadLocals = THREAD_LOCAL_SET.get();

        for(ThreadLocal<?> threadLocal : threadLocals) {
            threadLocal.remove();
        }
        // After removal, a supplied thread local registers again on its next get(), so recreated
        // values are tracked.
        threadLocals.clear();
        // Drops the set itself so the next registration starts a new one.
        THREAD_LOCAL_SET.remove();
    }
}
