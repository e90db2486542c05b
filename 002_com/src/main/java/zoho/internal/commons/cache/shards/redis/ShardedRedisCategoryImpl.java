/*
 * Spreads keys over a fixed array of at least two shards by hashing each key to an array index. A
 * shard may appear more than once in the array, which is how the weighted subclass works.
 * initialize sets up one pool per distinct shard.
 */
package zoho.internal.commons.cache.shards.redis;

import com.google.common.base.Preconditions;
import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.cache.shards.redis.ShardedRedisCategory;
import com.zoho.commons.exception.InitializationException;
import com.zoho.commons.exception.ZCLException;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class ShardedRedisCategoryImpl implements ShardedRedisCategory {

	private final RedisShard[] redisShards;

	public ShardedRedisCategoryImpl(RedisShard[] redisShards) {
		Preconditions.checkArgument((redisShards != null && redisShards.length > 1));
		// The array is stored as given, without a copy.
		this.redisShards = redisShards;
	}

	@Override
	public RedisShard computeShardForKey(RedisKey key) {
		return _computeSharedForKeyInternal(key);
	}

	@Override
	public RedisShard computeShardForKey(String key) {
		return _computeSharedForKeyInternal(key);
	}

	protected RedisShard _computeSharedForKeyInternal(Object key) {
		// Masking clears the sign bit so the modulo is never negative: a hashCode of -7 becomes
		// 2147483641, and 2147483641 % 3 is 1. A null key throws NullPointerException.
		return redisShards[(Objects.requireNonNull(key).hashCode() & 0x7FFFFFFF) % redisShards.length];
	}

	@Override
	public RedisShard getShardByIndex(int index) {
		// Any out-of-range index, negative included, is rethrown as ZCLException listing the
		// shards.
		try {
			return redisShards[index];
		} catch (IndexOutOfBoundsException e) {
			throw new ZCLException("[ZCL-Shard] index " + index + " higher than shards length. " + Arrays.toString(redisShards), e);
		}
	}

	@Override
	public int getNumberOfShards() {
		return this.redisShards.length;
	}

	@Override
	public void initialize() throws InitializationException {
		// distinct() compares shards with equals, so a shard repeated for its weight has its pool
		// initialized only once.
		for (RedisShard redisShard : Arrays.stream(redisShards).distinct().collect(Collectors.toList())) {
			RedisConnectionHandler.getInstance().initializeConnectionPool(redisShard);
		}
	}
}
