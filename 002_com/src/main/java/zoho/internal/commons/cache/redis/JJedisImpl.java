/*
 * Wraps one pooled Jedis connection behind the JJedis interface and passes each call to the
 * matching Redis command. Byte-array and multi-key calls first check that their arguments are
 * non-null and non-empty. Byte-array TTL sets also require a positive TTL. These checks fail with
 * IllegalArgumentException from Preconditions. Each instance is registered with ResourceTracker
 * when built, and close hands the connection back to RedisConnectionPoolHandler, so callers use it
 * in try-with-resources and stop using it after close.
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
	 * Package-private, so instances come from RedisConnectionHandlerImpl, which passes in a
	 * connection it has just taken from the pool.
	 */
	JJedisImpl(Jedis jedis) {
		this.jedis = Objects.requireNonNull(jedis);
		ResourceTracker.openResource(this);
	}

	@Override
	public String get(String key) {
		return this.jedis.get(key);
	}

	@Override
	public Long incr(String key) {
		return this.jedis.incr(key);
	}

	@Override
	public boolean exists(String key) {
		return this.jedis.exists(key);
	}

	@Override
	public String set(String key, String value) {
		return this.jedis.set(key, value);
	}

	/**
	 * The int overload sends EX, so set(k, v, 30) expires in 30 seconds, while set(k, v, 30L)
	 * resolves to the long overload below and expires in 30 milliseconds.
	 */
	@Override
	public String set(String key, String value, int ttlSeconds) {
		return this.jedis.set(key, value, SetParams.setParams().ex(ttlSeconds));
	}

	@Override
	public String set(String key, String value, long ttlMillis) {
		return this.jedis.set(key, value, SetParams.setParams().px(ttlMillis));
	}

	/**
	 * Entries alternate key then value, as MSET expects, e.g. {"a", "1", "b", "2"}.
	 */
	@Override
	public String setMulti(String[] multiValues) {
		validate(multiValues);
		return this.jedis.mset(multiValues);
	}

	@Override
	public Collection<String> getMulti(String[] keys) {
		validate(keys);
		return this.jedis.mget(keys);
	}

	@Override
	public byte[] get(byte[] key) {
		validate(key);
		return this.jedis.get(key);
	}

	@Override
	public Long incr(byte[] key) {
		validate(key);
		return this.jedis.incr(key);
	}

	@Override
	public String set(byte[] key, byte[] value) {
		validate(key, value);
		return this.jedis.set(key, value);
	}

	@Override
	public String set(byte[] key, byte[] value, int ttlSeconds) {
		validate(key, value);
		return this.jedis.set(key, value, SetParams.setParams().ex(validateAndReturnTTL(ttlSeconds)));
	}

	@Override
	public String set(byte[] key, byte[] value, long ttlMillis) {
		validate(key, value);
		return this.jedis.set(key, value, SetParams.setParams().px(validateAndReturnTTL(ttlMillis)));
	}

	@Override
	public String setMulti(byte[][] multiValues) {
		validate(multiValues);
		return this.jedis.mset(multiValues);
	}

	@Override
	public Collection<byte[]> getMulti(byte[][] keys) {
		validate(keys);
		return this.jedis.mget(keys);
	}
	
	/**
	 * UNLINK deletes the keys and returns how many of them existed.
	 */
	@Override
	public Long remove(String... keys) {
		validate(keys);
		return this.jedis.unlink(keys);
	}

	private void validate(byte[] key) {
		Preconditions.checkArgument((key != null && key.length > 0));
	}

	private void validate(byte[] key, byte[] value) {
		Preconditions.checkArgument((key != null && key.length > 0));
		Preconditions.checkArgument((value != null && value.length > 0));
	}

	/**
	 * Also serves the byte[][] overloads, since each byte[] is an Object.
	 */
	private void validate(Object[] arrayOfValues) {
		Preconditions.checkArgument((arrayOfValues != null && arrayOfValues.length > 0));
	}

	private long validateAndReturnTTL(long ttl) {
		Preconditions.checkArgument(ttl > 0, "TTL values should be greater than zero");
		return ttl;
	}
	
	@Override
	public Long dbSize() {
		return this.jedis.dbSize();
	}
	
	/**
	 * The finally block deregisters this instance from ResourceTracker even when returning the
	 * connection to the pool throws.
	 */
	@Override
	public void close() {
		try {
			RedisConnectionPoolHandler.returnRedis(jedis);
		} finally {
			ResourceTracker.closeResource(this);
		}
	}

}
