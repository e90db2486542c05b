/*
 * Adds a positive weight to a RedisShardImpl, checked once in the constructor and used only by
 * compareTo and toString.
 */
package zoho.internal.commons.cache.shards.redis;

import com.google.common.base.Preconditions;
import com.zoho.commons.cache.shards.redis.WeightedRedisShard;

/**
 * A {@link RedisShardImpl} with a weight; equality and pool name stay on (clusterIp, dbNum), ordering is by weight.
 */
public class WeightedRedisShardImpl extends RedisShardImpl implements WeightedRedisShard {

	private final int weight;

	public WeightedRedisShardImpl(String clusterIp, int dbNum, int weight) {
		super(clusterIp, dbNum);
		// A weight of 0 or below throws IllegalArgumentException with this message.
		Preconditions.checkArgument(weight > 0, "[ZCL-Redis] weight invalid : clusterIp=%s, dbNum=%s, weight=%s", clusterIp, dbNum, weight);
		this.weight = weight;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public int compareTo(WeightedRedisShard other) {
		// Integer.compare gives the sign without the overflow a subtraction could hit; shards of
		// equal weight compare as 0 even when they are not equal.
		return Integer.compare(weight, other.getWeight());
	}

	@Override
	public String toString() {
		return "WeightedRedisShardImpl{" + super.toString() + ", weight=" + weight + '}';
	}
}
