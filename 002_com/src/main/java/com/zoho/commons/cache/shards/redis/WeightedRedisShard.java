/*
 * A Redis shard carrying an integer weight, comparable to other weighted shards.
 */
package com.zoho.commons.cache.shards.redis;

public interface WeightedRedisShard extends RedisShard, Comparable<WeightedRedisShard> {

  int getWeight();
}
