/*
 * Empty marker interface, declaring nothing that implementers must provide.
 */
package com.zoho.commons.cache.shards;

public interface ShardingKey {
}
