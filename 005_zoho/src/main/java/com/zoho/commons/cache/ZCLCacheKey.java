/*
 * Adapts a cache-layer key to the StringCacheKey interface by delegating both the key string and
 * the segment name to it.
 */
package com.zoho.commons.cache;

public class ZCLCacheKey implements StringCacheKey {

  private final com.zoho.cache.cg.CacheKey sasCacheKey;

  public ZCLCacheKey(com.zoho.cache.cg.CacheKey sasCacheKey) {
    this.sasCacheKey = sasCacheKey;
  }

  @Override
  public String getKey() {
    return sasCacheKey.getKey();
  }

  @Override
  public String getSegmentName() {
    return sasCacheKey.getSegmentName();
  }
}
