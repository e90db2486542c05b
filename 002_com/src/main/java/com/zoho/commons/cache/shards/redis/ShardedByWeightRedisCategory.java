package com.zoho.commons.cache.shards.redis;

import com.zoho.commons.cache.redis.RedisKey;

/**
 * Represents a category of shards in redis which are sharded by weight.
 * This is just a marker/wrapper class which adds some more methods to ShardedRedisCategory
 */
public interface ShardedByWeightRedisCategory extends ShardedRedisCategory {

  /**
   * Computes and returns the {@link WeightedRedisShard} for the given {@link RedisKey}
   */
  @Override
  WeightedRedisShard computeShardForKey(RedisKey key);

  /**
   * Returns the {@link WeightedRedisShard} for the given index
   */
  @Override
  WeightedRedisShard getShardByIndex(int index);
}
