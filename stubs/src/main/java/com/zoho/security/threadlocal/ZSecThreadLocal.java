/*
 * Stand-in for the host security layer's ZSecThreadLocal: a plain ThreadLocal that registers itself
 * with ZSecThreadLocalRegistry so that a worker thread can reset all of them at once.
 */
package com.zoho.security.threadlocal;

import java.util.Objects;
import java.util.function.Supplier;

public class ZSecThreadLocal<T> extends ThreadLocal<T> {

    public ZSecThreadLocal() {
        ZSecThreadLocalRegistry.register(this);
    }

    public static <S> ZSecThreadLocal<S> withInitial(Supplier<? extends S> supplier) {
        Objects.requireNonNull(supplier);
        return new ZSecThreadLocal<S>() {
            @Override
            protected S initialValue() {
                return supplier.get();
            }
        };
    }
}
