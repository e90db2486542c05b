package com.zoho.commons.cache.redis;

import com.zoho.cache.cg.RedisConnectionPoolHandler;

import java.io.Closeable;
import java.util.Objects;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class ZCLJedis implements Closeable {

  private final Jedis jedis;

  /**
   * Package-private, so wrappers come from RedisConnectionHandler; a null connection is rejected.
   */
  ZCLJedis(Jedis jedis) {
    this.jedis = Objects.requireNonNull(jedis);
  }

  public String get(String key) {
    return jedis.get(key);
  }

  public Long incr(String key) {
    return jedis.incr(key);
  }

  @Deprecated
  public String setex(String key, int ttlSeconds, String value) {
    return jedis.setex(key, ttlSeconds, value);
  }

  public String set(String key, String value) {
    return jedis.set(key, value);
  }

  /**
   * Sets key with an expiry in seconds (EX option).
   */
  public String set(String key, String value, int ttlSeconds) {
    return jedis.set(key, value, SetParams.setParams().ex(ttlSeconds));
  }

  /**
   * Sets key with an expiry in milliseconds (PX option).
   */
  public String set(String key, String value, long ttlMillis) {
    // Overloads differ only by int or long. set(k, v, 5000) means 5000 seconds, while 5000L means
    // milliseconds.
    return jedis.set(key, value, SetParams.setParams().px(ttlMillis));
  }

  /**
   * @return number of keys that were removed
   */
  public Long remove(String... key) {
    // UNLINK removes the keys now and frees their memory in the background on the server.
    return jedis.unlink(key);
  }

  @Override
  public void close() {
    // Hands the connection back to RedisConnectionPoolHandler. Use try-with-resources so each
    // borrowed connection is returned once.
    RedisConnectionPoolHandler.returnRedis(this.jedis);
  }
}
