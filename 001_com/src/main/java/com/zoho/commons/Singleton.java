package com.zoho.commons;

/**
 * Marker for classes that have a single instance, held through a {@link SingletonEncapsulate}.
 */
public interface Singleton {
}
