package com.zoho.commons.cache.shards.redis;

/**
 * Represents a category of shards in redis which are split into multiple shards.
 * This is just a marker/wrapper class which adds some more methods to RedisCategory
 */
public interface ShardedRedisCategory extends RedisCategory {

  /**
   * Returns the shard for the given index
   */
  RedisShard getShardByIndex(int index);

  /**
   * Returns the number of shards registered in the category
   */
  int getNumberOfShards();
}
