/*
 * Routes every key to the single RedisShard it was built with, so both computeShardForKey
 * overloads ignore their argument. initialize asks the RedisConnectionHandler singleton to set up
 * that one shard's connection pool.
 */
package zoho.internal.commons.cache.shards.redis;

import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;

public class RedisCategoryImpl implements RedisCategory {

    private final RedisShard redisShard;

    public RedisCategoryImpl(RedisShard redisShard) {
        // The shard is stored without a null check, so a null shard only fails later, when it is
        // used.
        this.redisShard = redisShard;
    }

    @Override
    public RedisShard computeShardForKey(RedisKey key) {
        return redisShard;
    }

    @Override
    public RedisShard computeShardForKey(String key) {
        return redisShard;
    }

    @Override
    public void initialize() {
        RedisConnectionHandler.getInstance().initializeConnectionPool(redisShard);
    }

    @Override
    public String toString() {
        return "RedisCategoryImpl{" +
                "redisShard=" + redisShard +
                '}';
    }
}
