/*
 * Declares a holder for one Singleton value that callers can test, set, read once set, create
 * lazily from a supplier, or fetch as an Optional.
 */
package com.zoho.commons;

import java.util.Optional;
import java.util.function.Supplier;

import zoho.internal.commons.SingletonEncapsulateImpl;

public interface SingletonEncapsulate<T extends Singleton> {
    static <U extends Singleton> SingletonEncapsulate<U> newInstance() {
        return new SingletonEncapsulateImpl<U>();
    }

    boolean isInitialized();

    void initialize(T initializeWithThis);

    T getIfInitialized();

    T initializeIfNotAndGet(Supplier<T> inParallel);

    Optional<T> get();
}
