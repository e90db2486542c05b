/*
 * Declares a closeable Redis-style key-value client with parallel String and byte[] forms of get,
 * set, increment and multi-key calls, plus range, rename, expiry, size and key-removal operations.
 */
package com.zoho.commons.cache.redis;

import java.io.Closeable;
import java.util.Collection;

public interface JJedis extends Closeable {

    String get(String key);
    Long incr(String key);
    boolean exists(String key);
    String set(String key, String value);
    /**
     * These overloads differ only in the expiry's type. A literal 60 selects this int form, whose
     * parameter is named seconds. A literal 60L selects the long form below, whose parameter is
     * named for milliseconds.
     */
    String set(String key, String value, int seconds);
    String set(String key, String value, long expiryTimeinMilliSeconds);
    String setMulti(String[] keyValue);
    Collection<String> getMulti(String[] key);
    
    byte[] get(byte[] keys);
    Long incr(byte[] keys);
    String set(byte[] keys, byte[] values);
    String set(byte[] keys, byte[] values, int seconds);
    String set(byte[] keys, byte[] values, long expiryTimeinMilliSeconds);
    String setMulti(byte[][] keyValues);
    Collection<byte[]> getMulti(byte[][] keys);
    byte[] getRange(byte[] key, long start, long end);
    long setRange(byte[] keys, long start, byte[] values);
    
    boolean rename(byte[] oldKey, byte[] newKey);
    boolean expire(byte[] keys, int expiryTimeinSeconds);
    

    Long dbSize();
    Long remove(String ...keys);

    @Override
    void close();
}
