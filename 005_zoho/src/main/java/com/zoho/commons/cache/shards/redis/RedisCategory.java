/*
 * Holds a category's Redis shards in an array where each shard appears as many times as its
 * weight, so that ShardsHandler's hash-modulo index picks shards in proportion to their weights.
 * initialize opens a connection through RedisConnectionHandler once for each distinct shard.
 */
package com.zoho.commons.cache.shards.redis;

import com.zoho.commons.Initializes;
import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.shards.Category;
import com.zoho.commons.cache.shards.Shard;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * RedisCategory
 *
 */
public class RedisCategory implements Category, Initializes {
    /**
     * Length equals the sum of all shard weights, with one slot per unit of weight.
     */
    private final RedisShard[] redisShards;

    /**
     * Constructor
     *
     * @param redisShards redis shard representations
     */
    public RedisCategory(RedisShard... redisShards) {
        if (redisShards == null || redisShards.length == 0) {
            throw new IllegalArgumentException("[ZCL-Shard] Invalid redis shards");
        }
        int sumOfWeights = 0;
        for (RedisShard redisShard : redisShards) {
            sumOfWeights += redisShard.getWeight();
        }
        // With weights 2 and 1 for shards A and B, the array is [A, A, B]; a key hash of 4 gives
        // index 4 % 3 = 1, which selects A.
        this.redisShards = new RedisShard[sumOfWeights];
        int index = 0;
        for (RedisShard redisShard : redisShards) {
            for (int i = 0; i < redisShard.getWeight(); i++) {
                this.redisShards[index++] = redisShard;
            }
        }
    }

    @Override
    public Shard[] getShards() {
        // Returns the backing array itself, so a caller writing into it changes the distribution.
        return redisShards;
    }

    @Override
    public Category.StorageType getStorageType() {
        return Category.StorageType.REDIS;
    }

    @Override
    public void initialize() {
        // distinct uses RedisShard.equals over ip, dbNum and weight, so the repeated slot entries
        // are initialized only once.
        for (RedisShard redisShard : Arrays.stream(redisShards).distinct().collect(Collectors.toList())) {
            RedisConnectionHandler.initialize(redisShard);
        }
    }

    @Override
    public String toString() {
        return "RedisCategory{" +
                "redisShards=" + Arrays.toString(redisShards) +
                '}';
    }
}
