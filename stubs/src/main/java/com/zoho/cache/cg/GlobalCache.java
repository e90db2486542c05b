/*
 * Stand-in for the host's registry of LRU caches, keyed by the cache's global CacheKey.
 */
package com.zoho.cache.cg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalCache {

    private static final Map<CacheKey, LRUCache> CACHES = new ConcurrentHashMap<>();

    public static LRUCache get(CacheKey globalCacheKey) {
        return CACHES.get(globalCacheKey);
    }

    public static LRUCache getOrCreate(CacheKey globalCacheKey, int maxSize) {
        return CACHES.computeIfAbsent(globalCacheKey, k -> new LRUCache(k, maxSize));
    }
}
