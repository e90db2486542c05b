/*
 * Contract for reading and incrementing a stored version number per string key.
 */
package com.zoho.commons.cache;

public interface VersionHandler {

  public Long getVersion(StringCacheKey redisKey);

  public Long incrementVersion(StringCacheKey redisKey);
}
