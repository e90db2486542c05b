package com.zoho.commons.cache.shards;

/**
 * Category
 *
 */
public interface Category {
    /**
     * Get shards which belong to this category
     *
     * @return list of shards
     */
    Shard[] getShards();

    /**
     * Get StorageType of this Category
     *
     * @return StorageType
     */
    StorageType getStorageType();

    /**
     * Storage type
     */
    enum StorageType {
        /**
         * Redis storage
         */
        REDIS
    }
}
