/*
 * Pairs each local LRU cache entry with a shared version counter from the segment's
 * VersionHandler. Puts stamp entries with the current version, invalidation bumps it and drops the
 * local copy, and reads re-check it at most once per configured interval, discarding entries whose
 * stamp no longer matches.
 */
package com.zoho.cache.cg;

import com.zoho.commons.cache.CacheHandler;
import com.zoho.commons.cache.VersionHandler;

public class ZCLFGRedisInvalidationPolicyHandler implements CacheInvalidationPolicyHandler
{
	@Override
	public void handleInvalidate(CacheKey globalCacheKey, CacheKey internalKey)
	{
		// Bumping the shared version first makes every copy stamped with the old value stale on
		// its next check, even when no local cache exists.
		CacheHandler.getInstance().getVersionHandler(globalCacheKey.getSegmentName()).incrementVersion(internalKey);
		LRUCache lrucache = GlobalCache.get(globalCacheKey);
		if (lrucache != null)
		{
			lrucache.remove(internalKey);
		}
	}

	@Override
	public Object handleGet(CacheKey cacheKey, LRUCache lruCache, Object key)
	{
		CacheConf cacheConf = CacheConf.getConf(cacheKey.getSegmentName());
		LRUMap.ValueWrap valueWrap = lruCache.getWrap(key);
		if(valueWrap == null) return null;
		if(shouldCheckWithRedis(valueWrap, cacheConf))
		{
			long checkTime = System.currentTimeMillis();
			
			Long versionInRedis = CacheHandler.getInstance().getVersionHandler(cacheKey.getSegmentName()).getVersion((CacheKey)key);
			// A missing shared version also invalidates, so an entry stamped 0 because no version
			// existed at put time is dropped at its first check.
			if(versionInRedis == null || valueWrap.getCacheVersion() != versionInRedis)
			{
				cacheConf.getMetrics().inc(CacheStats.invalidate);
				lruCache.remove(key);//Invalidate
				return null;
			}
			else
			{
				valueWrap.setPreviousCheckTime(checkTime);
			}
		}
		return valueWrap.value;
	}

	@Override
	public void handlePut(CacheKey cacheKey, LRUCache lruCache, Object key, Object value, boolean isNew)
	{
		CacheKey internalKey = (CacheKey)key;
		boolean isNewCacheItem = lruCache.getWrap(internalKey) == null;
		VersionHandler versionHandler = CacheHandler.getInstance().getVersionHandler(internalKey.getSegmentName());
		Long cacheVersionInRedis = versionHandler.getVersion(internalKey);
		if((isNew || isNewCacheItem) && cacheVersionInRedis == null)
		{
			//if there is no version, but this is a new LRUcache item/new LRUCache, those cases we have to ignore invalidation check unless the cache item is invalidated
			cacheVersionInRedis = versionHandler.incrementVersion(internalKey);
		}
		LRUMap.ValueWrap valueWrap = (LRUMap.ValueWrap) lruCache.put(internalKey, value);
		valueWrap.setCacheVersion(cacheVersionInRedis != null ? cacheVersionInRedis : 0);
	}

	private static boolean shouldCheckWithRedis(LRUMap.ValueWrap wrapper, CacheConf conf)
	{
		// Frequency is in seconds: with 30 and a last check at 1000 ms, the next check waits until
		// after 31000 ms.
		return System.currentTimeMillis() > wrapper.getPreviousCheckTime() + conf.getInvalidationFrequency() * 1000L;
	}
	
}
