package com.zoho.commons.cache.shards.redis;

import com.zoho.commons.Initializes;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.Category;

/**
 * Represents a category of shards in redis
 */
public interface RedisCategory extends Category, Initializes {

  /**
   * Fixed to REDIS, so Redis categories need not implement it.
   */
  @Override
  default StorageType getStorageType() {
    return StorageType.REDIS;
  }
  /**
   * Compute and return the RedisShard for the given {@link RedisKey}
   */
  RedisShard computeShardForKey(RedisKey key);

  /**
   * Compute and return the RedisShard for the given {@link RedisKey} based on {@link String} key
   */
  RedisShard computeShardForKey(String key);
}
