package com.zoho.commons.cache.shards;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zoho.internal.commons.cache.shards.ShardsHandlerImpl;

/**
 * To give an overview of terms used within zcl::shards space
 *
 *  ShardingKey : Key that could be used to compute shard. For ex: AAKey, ZuidKey, String.
 *  Category : Represents a category of shards. For ex: "messenger", "keywoz" etc.
 *  Shard : Represents a shard of data. This tends to correspond to one instance of storage.
 */
public abstract class ShardsHandler implements Singleton {

  private static final Logger LOGGER = Logger.getLogger(ShardsHandler.class.getName());
  private static final SingletonEncapsulate<ShardsHandler> INSTANCE = SingletonEncapsulate.newInstance();

  public static ShardsHandler getInstance() {
    // Meant to be called after ShardsInitializer.initialize has registered the categories.
    return INSTANCE.getIfInitialized();
  }

  /**
   * Package-private so only ShardsInitializer sets the singleton. The map holds every category
   * from all loaded config files.
   */
  static void initialize(Map<String, Category> shardsCategoryMap) {
    INSTANCE.initialize(new ShardsHandlerImpl(shardsCategoryMap));
    LOGGER.log(Level.INFO, "[ZCL-Shards] Categories initialized :: {0}", shardsCategoryMap.keySet());
  }

  /**
   * The caller picks T, so asking for the wrong subtype fails with ClassCastException at the
   * caller's assignment.
   */
  public abstract <T extends Category> T getCategoryByName(String categoryName);

  public abstract boolean isCategoryRegistered(String categoryName);
}
