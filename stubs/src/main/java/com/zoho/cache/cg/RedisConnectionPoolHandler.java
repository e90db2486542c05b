/*
 * Stand-in for the host cache layer's Redis pool handler: one JedisPool per pool name. The
 * "default" cluster is the host from the redis.host setting (default localhost) and port
 * redis.port (default 6379); an explicit cluster ip uses the same port.
 */
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPoolHandler {

    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();
    private static final Map<String, RedisPoolConfig> POOL_INFO = new ConcurrentHashMap<>();

    /**
     * Returns the settings the pool was created with, or null when no such pool exists.
     */
    public static RedisPoolConfig getPoolInfo(String poolName) {
        return POOL_INFO.get(poolName);
    }

    public static void initialize(String poolName, RedisPoolConfig config) {
        String host = Configuration.getString("redis.host");
        initialize(host != null ? host : "localhost", poolName, config);
    }

    public static synchronized void initialize(String clusterIp, String poolName, RedisPoolConfig config) {
        if (POOLS.containsKey(poolName)) {
            return;
        }
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(config.getMaxActiveConn());
        poolConfig.setMaxIdle(config.getMaxIdleConn());
        Integer port = Configuration.getInteger("redis.port");
        JedisPool pool = new JedisPool(poolConfig, clusterIp, port != null ? port : 6379, config.getReadTimeout(), null, config.getDbName());
        POOLS.put(poolName, pool);
        POOL_INFO.put(poolName, config);
    }

    public static Jedis getRedisConnection(String poolName) {
        JedisPool pool = POOLS.get(poolName);
        if (pool == null) {
            throw new IllegalStateException("Redis pool not initialized : " + poolName);
        }
        return pool.getResource();
    }

    /**
     * Gives the connection back to the pool it came from.
     */
    public static void returnRedis(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }
}
