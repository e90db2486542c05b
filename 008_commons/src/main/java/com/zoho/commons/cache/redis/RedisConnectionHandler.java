/*
 * Sets up one connection pool per Redis cluster address and hands out connections from it wrapped
 * in ZCLJedis. initialize must run for a shard's cluster before getRedisConnection can draw from
 * that pool. The one-argument overloads build the pool name from the cluster address, so a pool
 * initialized that way is found again on lookup. Pool size and read timeout come from the
 * library's properties.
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
	   * Keyed by cluster address alone. Once an address is recorded, later initialize calls for it
	   * do nothing, even with a different pool name.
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
	        // The "default" address uses the pool handler's overload that takes no explicit host.
	        if (redisShard.getClusterIp().equals("default")) {
	          RedisConnectionPoolHandler.initialize(connectionPoolName, PropertiesUtil.ZCLProperties.getInt("redis.max.active.connections"), PropertiesUtil.ZCLProperties.getInt("redis.read.timeout"));
	        } else {
	          RedisConnectionPoolHandler.initialize(redisShard.getClusterIp(), connectionPoolName, PropertiesUtil.ZCLProperties.getInt("redis.max.active.connections"), PropertiesUtil.ZCLProperties.getInt("redis.read.timeout"));
	        }
	        // The address is recorded only after the pool handler succeeds, so a failed attempt is
	        // retried on the next call.
	        INITIALIZED_CLUSTER_IPS.add(redisShard.getClusterIp());
	        LOGGER.log(Level.SEVERE, "[ZCL-Redis] Initialised RedisShard : {0}, connectionPoolName : {1}", new Object[] { redisShard, connectionPoolName });
	      }
	    } catch (Exception e) {
	      // Only this message is tolerated. The address stays unrecorded, so a later call tries
	      // again, and every other failure becomes an InitializationException.
	      if(e.getMessage() != null && e.getMessage().contains("Redis server details are not configured.")) {
	    	  // Redis is not configured in this environment, so skip initialization instead of failing
	    	  LOGGER.log(Level.SEVERE, e, () -> "Skipping initialization as Redis details are not configured :: RedisShard : " + redisShard + " ConnectionPoolName : " + connectionPoolName);
	    	  return;
	      }
	      throw new InitializationException("[ZCL-Redis] Exception in initializing RedisShard : " + redisShard + " ConnectionPoolName : " + connectionPoolName, e);
	    }
	  }

	  public static ZCLJedis getRedisConnection(RedisShard redisShard) {
	    return getRedisConnection(redisShard, getDefaultConnectionPoolName(redisShard));
	  }

	  public static ZCLJedis getRedisConnection(RedisShard redisShard, String connectionPoolName) {
	    try {
	      // The shard's database number selects the Redis database on a connection from the named
	      // pool. Any failure here is rethrown as an unchecked ZCLException.
	      return new ZCLJedis(RedisConnectionPoolHandler.getRedisConnection(redisShard.getDbNum(), connectionPoolName));
	    } catch(Exception e) {
	      throw new ZCLException("[ZCL-Redis] Exception in getting redis connection :: RedisShard : " + redisShard + " ConnectionPoolName : " + connectionPoolName, e);
	    }
	  }

	  private static String getDefaultConnectionPoolName(RedisShard redisShard) {
	    // The fixed prefix plus the cluster address, so all shards on one cluster share a pool.
	    return "zoho_commons_pool_" + redisShard.getClusterIp();
	  }
}
