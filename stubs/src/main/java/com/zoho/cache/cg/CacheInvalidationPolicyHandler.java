/*
 * Stand-in for the host cache's invalidation plug-in interface, called by LRUCache on get, put and
 * invalidate.
 */
package com.zoho.cache.cg;

public interface CacheInvalidationPolicyHandler {

    void handleInvalidate(CacheKey globalCacheKey, CacheKey internalKey);

    Object handleGet(CacheKey cacheKey, LRUCache lruCache, Object key);

    void handlePut(CacheKey cacheKey, LRUCache lruCache, Object key, Object value, boolean isNew);
}
