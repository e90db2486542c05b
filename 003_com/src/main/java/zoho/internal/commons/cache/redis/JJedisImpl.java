/*
 * Wraps one pooled Jedis connection behind the JJedis interface and forwards each call to the
 * matching Redis command. The byte-array methods and all multi-key methods first reject null or
 * empty arguments with IllegalArgumentException through Preconditions, and the byte-array TTL
 * methods also reject TTLs of zero or less. The string-keyed single-key methods pass their
 * arguments straight through. Construction registers the instance with ResourceTracker, and close
 * returns the connection to RedisConnectionPoolHandler before unregistering it, so each instance
 * is meant to be closed after use, as try-with-resources does.
 */
package zoho.internal.commons.cache.redis;

import com.google.common.base.Preconditions;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.util.ResourceTracker;

import java.util.Collection;
import java.util.Objects;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class JJedisImpl implements JJedis {

    private final Jedis jedis;

    /**
     * A null Jedis throws NullPointerException before the tracker registration, so a failed
     * construction leaves nothing tracked.
     */
    JJedisImpl(Jedis jedis)
    {
        this.jedis = Objects.requireNonNull(jedis);
        ResourceTracker.openResource(this);
    }

    @Override
    public String get(String key) {
        return jedis.get(key);
    }

    @Override
    public Long incr(String key) {
        return jedis.incr(key);
    }

    @Override
    public boolean exists(String key) {
        return jedis.exists(key);
    }

    @Override
    public String set(String key, String value) {
        return jedis.set(key, value);
    }

    @Override
    public String set(String key, String value, int ttlSeconds) {
        // EX sets the expiry in seconds, so a ttlSeconds of 60 expires the key after one minute.
        return jedis.set(key, value, SetParams.setParams().ex(ttlSeconds));
    }

    @Override
    public String set(String key, String value, long ttlMillis) {
        // PX sets the expiry in milliseconds, and the compiler picks the overload from the
        // argument type: set(k, v, 60) expires after 60 seconds, while set(k, v, 60L) expires
        // after 60 milliseconds.
        return jedis.set(key, value, SetParams.setParams().px(ttlMillis));
    }

    @Override
    public String setMulti(String[] multiValues) {
        validate(multiValues);
        // MSET takes alternating keys and values, for example {"a","1","b","2"}; only null and
        // empty arrays are rejected here, not arrays of odd length.
        return jedis.mset(multiValues);
    }

    @Override
    public Collection<String> getMulti(String[] keys) {
        validate(keys);
        return jedis.mget(keys);
    }

    @Override
    public byte[] get(byte[] key) {
        validate(key);
        return jedis.get(key);
    }

    @Override
    public Long incr(byte[] key) {
        validate(key);
        return jedis.incr(key);
    }

    @Override
    public String set(byte[] key, byte[] value) {
        validate(key, value);
        return jedis.set(key, value);
    }

    @Override
    public String set(byte[] key, byte[] value, int ttlSeconds) {
        validate(key, value);
        return jedis.set(key, value, SetParams.setParams().ex(validateAndReturnTTL(ttlSeconds)));
    }

    @Override
    public String set(byte[] key, byte[] value, long ttlMillis) {
        validate(key, value);
        return jedis.set(key, value, SetParams.setParams().px(validateAndReturnTTL(ttlMillis)));
    }

    @Override
    public String setMulti(byte[][] multiValues) {
        validate(multiValues);
        return jedis.mset(multiValues);
    }

    @Override
    public Collection<byte[]> getMulti(byte[][] keys) {
        validate(keys);
        return jedis.mget(keys);
    }

    @Override
    public byte[] getRange(byte[] key, long startOffset, long endOffset)
    {
        validate(key);
        return jedis.getrange(key, startOffset, endOffset);
    }

    @Override
    public long setRange(byte[] key, long offset, byte[] value) {
        validate(key, value);
        return jedis.setrange(key, offset, value);
    }

    @Override
    public boolean rename(byte[] oldKey, byte[] newKey) {
        validate(oldKey);
        validate(newKey);
        // RENAME replies "OK" on success, and any other reply, including null, maps to false.
        return Objects.equals(jedis.rename(oldKey, newKey), "OK");
    }

    @Override
    public boolean expire(byte[] key, int ttlInSeconds) {
        validate(key);
        // EXPIRE replies 1 when the timeout was set and 0 otherwise, for example when the key does
        // not exist.
        return jedis.expire(key, validateAndReturnTTL(ttlInSeconds)) == 1;
    }

    @Override
    public Long remove(String... keys) {
        validate(keys);
        // UNLINK deletes the keys with the memory reclaimed in the background and replies with the
        // number of keys actually removed.
        return jedis.unlink(keys);
    }

    private void validate(byte[] key) {
        Preconditions.checkArgument(key != null && key.length > 0);
    }

    private void validate(byte[] key, byte[] value) {
        Preconditions.checkArgument(key != null && key.length > 0);
        Preconditions.checkArgument(value != null && value.length > 0);
    }

    /**
     * Serves both String[] and byte[][] callers, but checks only the outer array and not its
     * elements.
     */
    private void validate(Object[] arrayOfValues) {
        Preconditions.checkArgument(arrayOfValues != null && arrayOfValues.length > 0);
    }

    /**
     * Returns the value unchanged so that the check can sit inline in the SetParams and expire
     * calls.
     */
    private long validateAndReturnTTL(long ttl)
    {
        Preconditions.checkArgument(ttl > 0, "TTL values should be greater than zero");
        return ttl;
    }

    // dbSize calls DBSIZE command to redis.
    @Override
    public Long dbSize() {
        return jedis.dbSize();
    }

    @Override
    public void close()
    {
        // The finally block unregisters the instance even when returning the connection to the
        // pool throws.
        try
        {
            RedisConnectionPoolHandler.returnRedis(jedis);
        }
        finally
        {
            ResourceTracker.closeResource(this);
        }
    }

}
