/*
 * A ShardingKey that also supplies the string key used in Redis.
 */
package com.zoho.commons.cache.redis;

import com.zoho.commons.cache.shards.ShardingKey;

public interface RedisKey extends ShardingKey
{
    String getKeyToRedis();
}
