/*
 * Gives access to a lazily created singleton for working with Redis shard categories: opening a
 * JJedis connection to the shard chosen for an app name or key, bulk writing and reading RedisKey
 * and byte[] pairs, computeIfAbsent driven by a function given a JJedis supplier, and per-shard
 * database sizes. All operations but getDbSizeStat come in forms addressed either by a namespace
 * string or by a RedisCategory.
 */
package com.zoho.commons.cache;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;

import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

import zoho.internal.commons.cache.RedisAccessApiImpl;

public abstract class RedisAccessApi implements Singleton
{
    private static final SingletonEncapsulate<RedisAccessApi> INSTANCE = SingletonEncapsulate.newInstance();

    public static RedisAccessApi getInstance()
    {
        // The first caller creates the implementation; unlike CacheHandler, no separate initialize
        // step has to run first.
        return INSTANCE.initializeIfNotAndGet(RedisAccessApiImpl::new);
    }

    /**
     * The second argument picks the shard: either an app name or a RedisKey, which is itself a
     * ShardingKey.
     */
    public abstract JJedis connectToRedisShardCategory(String namespace, String appName);

    public abstract JJedis connectToRedisShardCategory(String namespace, RedisKey key);

    public abstract JJedis connectToRedisShardCategory(RedisCategory category, String appName);

    public abstract JJedis connectToRedisShardCategory(RedisCategory category, RedisKey key);

    public abstract void setMulti(String namespace, Iterator<Pair<RedisKey, byte[]>> it);

    public abstract void setMulti(RedisCategory category, Iterator<Pair<RedisKey, byte[]>> it);

    public abstract Iterator<Pair<RedisKey, byte[]>> getMulti(String namespace, Iterator<RedisKey> it);

    public abstract Iterator<Pair<RedisKey, byte[]>> getMulti(RedisCategory category, Iterator<RedisKey> it);

    public abstract String computeIfAbsent(String namespace, String lockKeyAppName, Function<Supplier<JJedis>, String> function);

    public abstract String computeIfAbsent(RedisCategory category, String lockKeyAppName, Function<Supplier<JJedis>, String> function);

    public abstract String computeIfAbsent(String namespace, RedisKey key, Function<Supplier<JJedis>, String> function);

    public abstract String computeIfAbsent(RedisCategory category, RedisKey key, Function<Supplier<JJedis>, String> function);

    public abstract Iterator<Pair<RedisShard, Long>> getDbSizeStat(RedisCategory category);
}
