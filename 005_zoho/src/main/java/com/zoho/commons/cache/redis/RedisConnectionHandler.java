/*
 * Creates one Redis connection pool per shard cluster IP and hands out connections from it wrapped
 * in ZCLJedis. initialize creates the pools keyed by cluster IP, and getRedisConnection borrows
 * from the pool named for the shard. Callers close the wrapper to return the connection.
 */
package com.zoho.commons.cache.redis;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.exception.InitializationException;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisConnectionHandler {

  private static final Logger LOGGER = Logger.getLogger(RedisConnectionHandler.class.getName());
  /**
   * Holds the cluster IPs whose pool was created. A repeat initialize for the same IP is skipped
   * even when a different pool name is passed.
   */
  private static final List<String> INITIALIZED_CLUSTER_IPS = new ArrayList<>();

  private RedisConnectionHandler() {
  }

  public static void initialize(RedisShard redisShard) throws InitializationException {
    initialize(redisShard, getDefaultConnectionPoolName(redisShard));
  }

  public static void initialize(RedisShard redisShard, String connectionPoolName) throws InitializationException {
    try {
      if (!INITIALIZED_CLUSTER_IPS.contains(redisShard.getClusterIp())) {
        // The literal cluster IP default uses the pool initializer that takes no address.
        if (redisShard.getClusterIp().equals("default")) {
          RedisConnectionPoolHandler.initialize(connectionPoolName, PropertiesUtil.ZCLProperties.getInt("redis.max.active.connections"), PropertiesUtil.ZCLProperties.getInt("redis.read.timeout"));
        } else {
          RedisConnectionPoolHandler.initialize(redisShard.getClusterIp(), connectionPoolName, PropertiesUtil.ZCLProperties.getInt("redis.max.active.connections"), PropertiesUtil.ZCLProperties.getInt("redis.read.timeout"));
        }
        INITIALIZED_CLUSTER_IPS.add(redisShard.getClusterIp());
        LOGGER.log(Level.SEVERE, "[ZCL-Redis] Initialised RedisShard : {0}, connectionPoolName : {1}", new Object[]{redisShard, connectionPoolName}); //NOSONAR
      }
    } catch (Exception e) {
      // Missing server details are tolerated: the failure is logged, and because the IP was not
      // recorded, a later initialize tries again.
      if (e.getMessage() != null && e.getMessage().contains("Redis server details are not configured.")) {
        LOGGER.log(Level.SEVERE, "Skipping initialization as Redis details are not configured :: RedisShard : " + redisShard + " ConnectionPoolName : " + connectionPoolName, e);
      } else {
        throw new InitializationException("[ZCL-Redis] Exception in initializing RedisShard : " + redisShard + " ConnectionPoolName : " + connectionPoolName, e);
      }
    }
  }

  public static ZCLJedis getRedisConnection(RedisShard redisShard) {
    return getRedisConnection(redisShard, getDefaultConnectionPoolName(redisShard));
  }

  public static ZCLJedis getRedisConnection(RedisShard redisShard, String connectionPoolName) {
    try {
      // The connection is taken for the shard's database number. Any failure, including a null
      // connection rejected by ZCLJedis, is rethrown as ZCLException.
      return new ZCLJedis(RedisConnectionPoolHandler.getRedisConnection(redisShard.getDbNum(), connectionPoolName));
    } catch (Exception e) {
      throw new ZCLException("[ZCL-Redis] Exception in getting redis connection :: RedisShard : " + redisShard + " ConnectionPoolName : " + connectionPoolName, e);
    }
  }

  private static String getDefaultConnectionPoolName(RedisShard redisShard) {
    // The pool name is a fixed prefix plus the cluster IP, so shards on the same cluster share one
    // pool.
    return "zoho_commons_pool_" + redisShard.getClusterIp();
  }
}
