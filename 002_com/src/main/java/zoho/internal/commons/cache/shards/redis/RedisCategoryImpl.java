/*
 * Category backed by a single RedisShard: both computeShardForKey overloads ignore the key and
 * return that shard. initialize asks the RedisConnectionHandler singleton to set up that shard's
 * pool.
 */
package zoho.internal.commons.cache.shards.redis;

import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;

public class RedisCategoryImpl implements RedisCategory {

	private final RedisShard redisShard;

	public RedisCategoryImpl(RedisShard redisShard) {
		this.redisShard = redisShard;
	}

	@Override
	public RedisShard computeShardForKey(RedisKey key) {
		return this.redisShard;
	}
	@Override
	public RedisShard computeShardForKey(String key) {
		return this.redisShard;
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
