/*
 * Shards keys by weight: each shard is repeated in the array handed to ShardedRedisCategoryImpl as
 * many times as its weight, so the parent's hash-modulo lookup lands on it in proportion to that
 * weight. The overrides only narrow the return type to WeightedRedisShard.
 */
package zoho.internal.commons.cache.shards.redis;

import com.google.common.base.Preconditions;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.redis.ShardedByWeightRedisCategory;
import com.zoho.commons.cache.shards.redis.WeightedRedisShard;

import java.util.Arrays;

public class ShardedByWeightRedisCategoryImpl extends ShardedRedisCategoryImpl implements ShardedByWeightRedisCategory {

	public ShardedByWeightRedisCategoryImpl(WeightedRedisShard[] redisShards) {
		super(validateAndConstructWeightedShards(redisShards));
	}

	private static WeightedRedisShard[] validateAndConstructWeightedShards(WeightedRedisShard[] redisShards) {
		Preconditions.checkArgument((redisShards != null && redisShards.length > 1), "[ZCL-Shard] Invalid redis shards");

		// Example: shard A with weight 2 and shard B with weight 1 give [A, A, B], so about two
		// thirds of keys go to A. getShardByIndex and getNumberOfShards then see this expanded
		// array of length 3.
		int sumOfWeights = Arrays.stream(redisShards).mapToInt(WeightedRedisShard::getWeight).sum();
		WeightedRedisShard[] weightedRedisShards = new WeightedRedisShard[sumOfWeights];
		int index = 0;
		for (WeightedRedisShard redisShard: redisShards) {
			for (int i = 0; i < redisShard.getWeight(); i++) {
				weightedRedisShards[index++] = redisShard;
			}
		}
		return weightedRedisShards;
	}

	@Override
	public WeightedRedisShard computeShardForKey(RedisKey key) {
		return (WeightedRedisShard) super.computeShardForKey(key);
	}

	@Override
	public WeightedRedisShard getShardByIndex(int index) {
		return (WeightedRedisShard) super.getShardByIndex(index);
	}

}
