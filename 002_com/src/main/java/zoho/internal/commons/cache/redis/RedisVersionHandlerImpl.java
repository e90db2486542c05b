/*
 * Keeps per-key version counters in Redis for one RedisCategory, opening a connection through
 * RedisAccessApi on each call and closing it before returning. Both methods turn any failure into
 * a SEVERE log entry and a null result, so callers must treat null as an unknown version.
 */
package zoho.internal.commons.cache.redis;

import com.zoho.cache.cg.CacheKey;
import com.zoho.commons.cache.RedisAccessApi;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisVersionHandler;
import com.zoho.commons.cache.shards.redis.RedisCategory;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisVersionHandlerImpl implements RedisVersionHandler {
	
	private static final Logger LOGGER = Logger.getLogger(RedisVersionHandlerImpl.class.getName());
	private final RedisCategory redisCategory;
	private final RedisAccessApi redisAccessApi;
	
	public RedisVersionHandlerImpl(RedisCategory redisCategory, RedisAccessApi redisAccessApi) {
		this.redisCategory = Objects.requireNonNull(redisCategory);
		this.redisAccessApi = Objects.requireNonNull(redisAccessApi);
	}
	
	/**
	 * Get version in redis
	 */
	@Override
	public Long getVersion(CacheKey cacheKey) {
		Long cacheVersion = null;
		try {
			String keyToRedis = cacheKey.getKey();
			String valueFromRedis;
			// The connection is closed by try-with-resources before the value is parsed.
			try (JJedis jedis = this.redisAccessApi.connectToRedisShardCategory(this.redisCategory, keyToRedis)) {
				valueFromRedis = jedis.get(keyToRedis);
			}
			// A missing key gives null. A stored value that is not a number throws
			// NumberFormatException here, which is caught below and also yields null.
			cacheVersion = valueFromRedis != null ? Long.valueOf(Long.parseLong(valueFromRedis)) : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e, () -> "Exception in redis operation :: segmentName : " + cacheKey.getSegmentName());
		}
		return cacheVersion;
	}
	
	/**
	 * Increment version in redis
	 */
	@Override
	public Long incrementVersion(CacheKey cacheKey) {
		Long cacheVersion = null;
		try {
			String keyToRedis = cacheKey.getKey();
			try (JJedis jedis = this.redisAccessApi.connectToRedisShardCategory(this.redisCategory, keyToRedis)) {
				// INCR treats a missing key as 0, so the first call on a new key returns 1.
				cacheVersion = jedis.incr(keyToRedis);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e, () -> "Exception in redis operation :: segmentName : " + cacheKey.getSegmentName());
		}
		return cacheVersion;
	}
}
