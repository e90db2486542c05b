package com.zoho.commons.cache;

/**
 * If cache key is byte[] based, this interface should be implemented.
 */
public interface ByteArrayCacheKey extends CacheKey {

  /**
   * RedisVersionHandler only accepts StringCacheKey, so byte keys cannot carry versions.
   */
  public byte[] getKey();
}
