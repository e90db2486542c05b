/*
 * Reads and increments per-key version counters in Redis, routing each key to its shard through
 * the segment's category. Each call borrows a pooled connection and returns it on close.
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
                // An absent key yields null, and a non-numeric value throws and is caught below,
                // also giving null.
                cacheVersion = versionString != null ? Long.parseLong(versionString) : null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in redis operation :: segmentName : " + key.getSegmentName(), e);
        }

        return cacheVersion;
    }

    @Override
    public Long incrementVersion(StringCacheKey key) {
        Long cacheVersion = null;
        try {
            RedisShard redisShard = (RedisShard) ShardsHandler.getShardForKey(CacheHandler.getCategoryName(key.getSegmentName()), key.getKey());
            try (ZCLJedis jedis = RedisConnectionHandler.getRedisConnection(redisShard)) {
                // INCR creates a missing key at 1, so the first increment yields version 1.
                cacheVersion = jedis.incr(key.getKey());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in redis operation :: segmentName : " + key.getSegmentName(), e);
        }

        return cacheVersion;
    }
}
