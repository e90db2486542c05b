/*
 * Reads and increments a numeric version per cache key in Redis. Each call finds the shard from
 * the key's segment category and the key itself, then borrows a pooled connection that
 * try-with-resources releases. Both methods catch every exception, log it and return null, so a
 * caller gets the same result for a missing key and for a failed call.
 */
package com.zoho.commons.cache;

import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.redis.ZCLJedis;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.cache.shards.redis.RedisShard;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisVersionHandler implements VersionHandler {

	private static final Logger LOGGER = Logger.getLogger(RedisVersionHandler.class.getName());

	@Override
	public Long getVersion(StringCacheKey key) {
		Long cacheVersion = null;
		try {
			RedisShard redisShard = (RedisShard) ShardsHandler.getShardForKey(CacheHandler.getCategoryName(key.getSegmentName()), key.getKey());
			try (ZCLJedis jedis = RedisConnectionHandler.getRedisConnection(redisShard)) {
				String versionString = jedis.get(key.getKey());
				// A missing key gives null rather than zero. A stored value that is not a number
				// throws NumberFormatException, and the outer catch turns that into null.
				cacheVersion = versionString != null ? Long.valueOf(Long.parseLong(versionString)) : null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e, () -> "Exception in redis operation :: segmentName : " + key.getSegmentName());
		}
		return cacheVersion;
	}

	@Override
	public Long incrementVersion(StringCacheKey key) {
		Long cacheVersion = null;
		try {
			RedisShard redisShard = (RedisShard) ShardsHandler.getShardForKey(CacheHandler.getCategoryName(key.getSegmentName()), key.getKey());
			try (ZCLJedis jedis = RedisConnectionHandler.getRedisConnection(redisShard)) {
				// Redis INCR treats an absent key as 0, so the first call returns 1.
				cacheVersion = jedis.incr(key.getKey());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e, () -> "Exception in redis operation :: segmentName : " + key.getSegmentName());
		}
		return cacheVersion;
	}
}
