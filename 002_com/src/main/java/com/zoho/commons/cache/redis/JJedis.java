/*
 * A closeable Redis connection offering reads, increments, writes with optional expiry, bulk
 * writes and reads, key count and removal, mostly in String and byte[] forms.
 */
package com.zoho.commons.cache.redis;

import java.io.Closeable;
import java.util.Collection;

public interface JJedis extends Closeable
{
    String get(String key);

    Long incr(String key);

    boolean exists(String key);

    String set(String key, String value);

    String set(String key, String value, int expirySecs);

    /**
     * The int and long expiry overloads differ only by parameter type, so an int argument picks
     * relative seconds and a long picks unix time.
     */
    String set(String key, String value, long unixSecs);

    String setMulti(String[] keysAndValues);

    Collection<String> getMulti(String[] keys);

    byte[] get(byte[] key);

    Long incr(byte[] key);

    String set(byte[] key, byte[] value);

    String set(byte[] key, byte[] value, int expirySecs);

    String set(byte[] key, byte[] value, long unixSecs);

    String setMulti(byte[][] keysAndValues);

    Collection<byte[]> getMulti(byte[][] keys);

    Long dbSize();

    Long remove(String... keys);

    @Override
    void close();
}
