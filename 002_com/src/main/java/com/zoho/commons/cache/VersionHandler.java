/*
 * Reads and bumps a Long version counter kept per CacheKey.
 */
package com.zoho.commons.cache;

import com.zoho.cache.cg.CacheKey;

public interface VersionHandler
{
    Long getVersion(CacheKey cacheKey);
    Long incrementVersion(CacheKey cacheKey);
}
