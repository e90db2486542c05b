/*
 * Stand-in for the host security layer's registry of ZSecThreadLocal instances.
 */
package com.zoho.security.threadlocal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ZSecThreadLocalRegistry {

    private static final Set<ZSecThreadLocal<?>> THREAD_LOCALS = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    static void register(ZSecThreadLocal<?> threadLocal) {
        THREAD_LOCALS.add(threadLocal);
    }

    /**
     * Removes the current thread's value of every registered ZSecThreadLocal.
     */
    public static void resetThreadLocals() {
        ZSecThreadLocal<?>[] all;
        synchronized (THREAD_LOCALS) {
            all = THREAD_LOCALS.toArray(new ZSecThreadLocal<?>[0]);
        }
        for (ZSecThreadLocal<?> threadLocal : all) {
            threadLocal.remove();
        }
    }
}
