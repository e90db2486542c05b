package com.zoho.commons.cache.shards.redis;

import com.zoho.commons.cache.shards.Shard;

import java.util.Objects;

/**
 * RedisShard
 *
 */
public class RedisShard implements Shard {
    private final String clusterIp;
    private final int dbNum;
    private final int weight;

    /**
     * Constructor
     *
     * @param clusterIp cluster ip of redis instance
     * @param dbNum     db number to be selected
     * @param weight    weight of this shard in the key distribution
     */
    public RedisShard(String clusterIp, int dbNum, int weight) {
        this.clusterIp = clusterIp;
        this.dbNum = dbNum;
        this.weight = weight;
    }

    /**
     * Get cluster ip
     *
     * @return clusterip
     */
    public String getClusterIp() {
        return clusterIp;
    }

    /**
     * Get db num
     *
     * @return DB number
     */
    public int getDbNum() {
        return dbNum;
    }

    /**
     * Get weight
     *
     * @return weight
     */
    public int getWeight() {
        return weight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof RedisShard))
            return false;
        RedisShard that = (RedisShard) o;
        // Weight is part of equality. Two entries with the same ip and dbNum but different weights
        // are unequal, so each one reaches connection initialization.
        return getClusterIp().equals(that.getClusterIp()) &&
                getDbNum() == that.getDbNum() &&
                getWeight() == that.getWeight();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, as distinct() in RedisCategory relies on both
        // agreeing.
        return Objects.hash(getClusterIp(), getDbNum(), getWeight());
    }

    @Override
    public String toString() {
        return "RedisShard{" +
                "clusterIp='" + clusterIp + '\'' +
                ", dbNum=" + dbNum +
                ", weight=" + weight +
                '}';
    }
}
