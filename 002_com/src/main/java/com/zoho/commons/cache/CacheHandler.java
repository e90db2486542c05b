/*
 * Holds the process-wide CacheHandler, which hands out a VersionHandler per cache segment.
 * initialize, callable only within the package, resolves each segment's shard category name to a
 * category object and installs the implementation; getInstance reads it through getIfInitialized,
 * so callers depend on initialize having run first.
 */
package com.zoho.commons.cache;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.cache.shards.ShardsHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import zoho.internal.commons.cache.CacheHandlerImpl;

public abstract class CacheHandler implements Singleton
{
    private static final Logger LOGGER = Logger.getLogger(CacheHandler.class.getName());

    private static final SingletonEncapsulate<CacheHandler> INSTANCE = SingletonEncapsulate.newInstance();

    public static CacheHandler getInstance()
    {
        return INSTANCE.getIfInitialized();
    }

    static void initialize(Map<String, String> segmentVsShardCategory)
    {
        // Each category name is resolved once here, so the implementation works with category
        // objects rather than names.
        INSTANCE.initialize(new CacheHandlerImpl(segmentVsShardCategory.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> ShardsHandler.getInstance().getCategoryByName(entry.getValue())))));
        LOGGER.log(Level.INFO, "[ZCL] Cache handler initialised :: SegmentVsCategory : {0}", new Object[]{segmentVsShardCategory});
    }

    public abstract VersionHandler getVersionHandler(String segmentName);
}
