package com.zoho.commons.cache.shards.redis;

import com.zoho.commons.cache.shards.Shard;

/**
 * Represents a Shard in Redis
 */
public interface RedisShard extends Shard {

  /**
   * Returns the clusterIP of the redis cluster
   */
  String getClusterIp();

  /**
   * Returns the database number for the current shard
   */
  int getDbNum();

  /**
   * Returns the connection pool name of this shard
   */
  String getConnectionPoolName();

}
