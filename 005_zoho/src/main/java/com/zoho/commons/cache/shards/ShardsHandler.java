package com.zoho.commons.cache.shards;

import com.zoho.commons.Initializes;
import com.zoho.commons.exception.ZCLException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ShardsHandler for categorizing and querying shards
 *
 */
public class ShardsHandler {
    private static final Logger LOGGER = Logger.getLogger(ShardsHandler.class.getName());

    private static Map<String, Category> shardCategoryMap;

    private ShardsHandler() {
    }

    /**
     * Initialize ShardsHandler
     *
     * @param shardsCategoryMap shards category map
     */
    public static void initialize(Map<String, Category> shardsCategoryMap) {
        // Initialization happens only once. A second call throws before any category is
        // initialized again.
        if (Objects.nonNull(shardCategoryMap)) {
            throw new ZCLException("[ZCL-Shards] ShardsProcessor already initialized");
        }
        // Categories are initialized before the map is published. If one throws, shardCategoryMap
        // stays null and initialize can be called again.
        shardsCategoryMap.values().forEach(category -> {
            if (category instanceof Initializes) {
                ((Initializes) category).initialize();
            }
        });
        shardCategoryMap = Collections.unmodifiableMap(shardsCategoryMap);
        LOGGER.log(Level.SEVERE, "[ZCL-Shards] Categories initialized :: {0,e}", new Object[]{shardsCategoryMap.keySet()});
    }

    /**
     * Retrieves the Shard that has to store the data for supplied key.
     * The shard is determined by the hash of the key, respecting the shard weights
     *
     * @param categoryName name of the category
     * @param key          key of the data
     * @param <T>          Shard Type implementation
     * @return shard
     */
    @SuppressWarnings("unchecked")
    public static <T extends Shard> T getShardForKey(String categoryName, Object key) {
        Category category = getCategory(categoryName);
        // The sign bit is masked so the index is never negative. For example, hashCode -7 becomes
        // 2147483641, and 2147483641 % 3 = 1. Shards appear in the array once per unit of weight.
        // With a single slot the key is never read, so a null key only fails when there are
        // several slots.
        return category.getShards().length > 1 ? (T) category.getShards()[(key.hashCode() & Integer.MAX_VALUE) % category.getShards().length] :
                (T) category.getShards()[0];
    }

    private static Category getCategory(String categoryName) {
        // A null name throws NullPointerException. Calling this before initialize also fails,
        // because the map is still null.
        Category category = shardCategoryMap.get(Objects.requireNonNull(categoryName));
        if (Objects.isNull(category)) {
            throw new ZCLException("[ZCL-Shards] Category " + categoryName + "  not configured");
        }
        return category;
    }

    /**
     * Check if the specified shard category is registered
     *
     * @param categoryName name of the category
     * @return true if category is registered
     */
    public static boolean isCategoryRegistered(String categoryName) {
        return shardCategoryMap.containsKey(categoryName);
    }

    /**
     * Get Storage type of a category
     *
     * @param categoryName name of the category
     * @return StorageType of the category
     */
    public static Category.StorageType getStorageType(String categoryName) {
        return getCategory(categoryName).getStorageType();
    }
}
