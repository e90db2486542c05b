package com.zoho.commons.cache.shards;

/**
 * Shard where data must be stored
 *
 */
public interface Shard {
}
