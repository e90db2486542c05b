/*
 * Lazily creates the connection handler singleton, sized from the redis.max.active.connections and
 * redis.read.timeout settings; it prepares a connection pool for a RedisShard and hands out JJedis
 * connections for that shard.
 */
package com.zoho.commons.cache.redis;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.exception.InitializationException;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import zoho.internal.commons.cache.redis.RedisConnectionHandlerImpl;

public abstract class RedisConnectionHandler implements Singleton
{
    private static final SingletonEncapsulate<RedisConnectionHandler> INSTANCE = SingletonEncapsulate.newInstance();

    public static RedisConnectionHandler getInstance()
    {
        // The settings are read only when the instance is first created; later changes to them do
        // not reach the existing instance.
        return INSTANCE.initializeIfNotAndGet(() -> new RedisConnectionHandlerImpl(ZCLProperties.getInt("redis.max.active.connections"), ZCLProperties.getInt("redis.read.timeout")));
    }

    public abstract void initializeConnectionPool(RedisShard shard) throws InitializationException;

    public abstract JJedis getRedisConnection(RedisShard shard);
}
