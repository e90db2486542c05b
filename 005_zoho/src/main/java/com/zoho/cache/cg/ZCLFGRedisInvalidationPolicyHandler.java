/*
 * Keeps entries of a local LRU cache consistent with per-key version counters held in Redis. A put
 * stamps the stored wrapper with the key's current Redis version, creating the counter when it is
 * absent. An invalidate bumps the counter and drops the local copy. A get compares the stamped
 * version with Redis at most once per configured interval and evicts the entry on a mismatch.
 */
package com.zoho.cache.cg;

import com.zoho.commons.cache.CacheHandler;
import com.zoho.commons.cache.ZCLCacheKey;

public class ZCLFGRedisInvalidationPolicyHandler implements CacheInvalidationPolicyHandler {

    public void handleInvalidate(CacheKey globalCacheKey, CacheKey internalKey) {
        CacheHandler.getVersionHandler(globalCacheKey.getSegmentName()).incrementVersion(new ZCLCacheKey(internalKey));
        LRUCache lruCache = GlobalCache.get(globalCacheKey);
        if (lruCache != null) {
            lruCache.remove(internalKey);
        }
    }

    public Object handleGet(CacheKey cacheKey, LRUCache lruCache, Object internalKey) {
        CacheConf cacheConf = CacheConf.getConf(cacheKey.getSegmentName());
        LRUMap.ValueWrap valueWrap = lruCache.getWrap(internalKey);
        if (valueWrap == null) {
            return null;
        } else if (shouldCheckWithRedis(valueWrap, cacheConf)) {
            long checkTime = System.currentTimeMillis();
            Long versionFromRedis = CacheHandler.getVersionHandler(cacheKey.getSegmentName()).getVersion(new ZCLCacheKey((CacheKey) internalKey));
            // A null version, whether from a missing key or a Redis error swallowed by the version
            // handler, counts as stale, so the entry is evicted rather than served.
            if (versionFromRedis == null || valueWrap.getCacheVersion() != versionFromRedis.longValue()) {
                cacheConf.getMetrics().inc(CacheStats.invalidate);
                lruCache.remove(internalKey);
                return null;
            } else {
                valueWrap.setPreviousCheckTime(checkTime);
            }

        }
        return valueWrap.value;
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache lruCache, Object key, Object value, boolean isNewCache) {
        boolean isNewKey = lruCache.getWrap(key) == null;
        ZCLCacheKey zclCacheKey = new ZCLCacheKey((CacheKey) key);
        Long cacheVersionInRedis = CacheHandler.getVersionHandler(zclCacheKey.getSegmentName()).getVersion(zclCacheKey);
        if ((isNewCache || isNewKey) && cacheVersionInRedis == null) {
            // no version stored in redis yet, so create one
            cacheVersionInRedis = CacheHandler.getVersionHandler(zclCacheKey.getSegmentName()).incrementVersion(zclCacheKey);
        }
        LRUMap.ValueWrap valueWrap = (LRUMap.ValueWrap) lruCache.put(key, value);
        // When Redis gave no version, 0 is stamped, and the next check evicts the entry unless
        // Redis then reports exactly 0.
        valueWrap.setCacheVersion(cacheVersionInRedis != null ? cacheVersionInRedis.longValue() : 0L);
    }

    /**
     * Between checks the local value is served without a Redis call. For example, a frequency of
     * 30 gives a 30000 ms window, so a wrapper last checked at 1000 is rechecked only after 31000.
     */
    private static boolean shouldCheckWithRedis(LRUMap.ValueWrap wrapper, CacheConf conf) {
        return System.currentTimeMillis() > wrapper.getPreviousCheckTime() + conf.getInvalidationFrequency() * 1000L;
    }
}
