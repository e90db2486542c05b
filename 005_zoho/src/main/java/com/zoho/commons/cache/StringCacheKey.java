package com.zoho.commons.cache;

/**
 * If cache key is String based, this interface should be implemented.
 */
public interface StringCacheKey extends CacheKey {

  /**
   * Used both as the Redis key and to pick the shard.
   */
  public String getKey();
}
