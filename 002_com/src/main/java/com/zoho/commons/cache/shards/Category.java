package com.zoho.commons.cache.shards;

/**
 * This represents a category for a particular shard type. This can be shared across multiple shards
 * If a particular operation only needs to distinguish shard type and nothing other than that,
 *  it could be accomplished by passing this category in variables of type {@link Category}
 * If any operation needs to distinguish between categories of same shard type then it should
 * be passed around as some other class which extends {@link Category}
 *
 */
public interface Category {
  /**
   * Storage medium behind this category. The initializer builds categories only for config values
   * that name one of these constants.
   */
  StorageType getStorageType();

  /**
   * One storage type may have 1 to N instances of storage.
   * Storage types include Redis.
   *
   * This also signifies the back end storage medium for the data
   *
   */
  enum StorageType {
    /**
     * Config values are upper-cased before valueOf, so "redis" maps here. Any other value makes
     * valueOf throw.
     */
    REDIS;
  }
}
