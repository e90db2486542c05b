/*
 * Holds the process-wide mapping from cache segment to shard category and hands out the version
 * handler for segments stored in Redis. initialize must run once before any lookup, because until
 * then the map is null and lookups fail.
 */
package com.zoho.commons.cache;

import com.zoho.commons.cache.shards.Category;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.exception.ZCLException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheHandler {

  private static final Logger LOGGER = Logger.getLogger(CacheHandler.class.getName());

  private CacheHandler() {
  }
  private static Map<String, String> segmentVsCategoryName;
  private static VersionHandler redisVersionHandler;


  public static void initialize(Map<String, String> segmentVsShardCategory) {

    // A second initialize is rejected, so the mapping cannot change after callers have used it.
    if (Objects.nonNull(segmentVsCategoryName) || Objects.nonNull(redisVersionHandler)) {
      throw new ZCLException("[ZCL] CacheHandler already initialized");
    } else {
      // The map is copied, so later changes to the caller's map have no effect here.
      segmentVsCategoryName = Collections.unmodifiableMap(new ConcurrentHashMap<>(segmentVsShardCategory));
      redisVersionHandler = new RedisVersionHandler();
      LOGGER.log(Level.SEVERE, "[ZCL] Cache handler initialised :: SegmentVsCategory : {0,e}", new Object[] { segmentVsShardCategory });
    }
  }

  public static String getCategoryName(String segmentName) {
    return segmentVsCategoryName.get(segmentName);
  }

  public static VersionHandler getVersionHandler(String segmentName) {
    String categoryName = segmentVsCategoryName.get(segmentName);
    if (categoryName == null) {
      throw new IllegalArgumentException("Category not configured for segment " + segmentName);
    }
    // Only Redis-backed categories get a handler, and any other storage type throws.
    if (ShardsHandler.getStorageType(categoryName).equals(Category.StorageType.REDIS)) {
      return redisVersionHandler;
    } else {
      throw new ZCLException(segmentName + " is not a valid redis category segment");
    }
  }
}
