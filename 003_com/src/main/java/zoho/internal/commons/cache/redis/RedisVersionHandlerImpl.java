/*
 * Keeps a numeric version counter for each CacheKey in Redis, read with GET and bumped with INCR
 * under the key's string. Each call uses a connection obtained from RedisAccessApi for the
 * configured category and that key. Both methods open the connection in try-with-resources, so it
 * is released before the value is parsed or returned. Both log any failure and return null instead
 * of throwing, so a null result means either no stored version or a failed operation.
 */
package zoho.internal.commons.cache.redis;

import com.zoho.cache.cg.CacheKey;
import com.zoho.commons.cache.RedisAccessApi;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisVersionHandler;
import com.zoho.commons.cache.shards.redis.RedisCategory;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisVersionHandlerImpl implements RedisVersionHandler {

    private static final Logger LOGGER = Logger.getLogger(RedisVersionHandlerImpl.class.getName());
    private final RedisCategory redisCategory;
    private final RedisAccessApi redisAccessApi;

    public RedisVersionHandlerImpl(RedisCategory redisCategory, RedisAccessApi redisAccessApi) {
        this.redisCategory = Objects.requireNonNull(redisCategory);
        this.redisAccessApi = Objects.requireNonNull(redisAccessApi);
    }

    @Override
    public Long getVersion(CacheKey cacheKey) {
        Long cacheVersion = null;
        try {
            String keyToRedis = cacheKey.getKey();
            String valueFromRedis;
            try (JJedis jedis = redisAccessApi.connectToRedisShardCategory(redisCategory, keyToRedis))
            {
                valueFromRedis = jedis.get(keyToRedis);
            }
            // A missing key gives null; "42" gives 42L, and a non-numeric value throws
            // NumberFormatException, which the catch turns into a logged null.
            cacheVersion = valueFromRedis != null ? Long.parseLong(valueFromRedis) : null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> "Exception in redis operation :: segmentName : " + cacheKey.getSegmentName());
        }
        return cacheVersion;
    }

    @Override
    public Long incrementVersion(CacheKey cacheKey)
    {
        Long cacheVersion = null;
        try
        {
            String keyToRedis = cacheKey.getKey();
            try (JJedis jedis = redisAccessApi.connectToRedisShardCategory(redisCategory, keyToRedis)) {
                // INCR treats a missing key as 0, so the first call for a new key returns 1 and
                // each later call returns one more.
                cacheVersion = jedis.incr(keyToRedis);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> "Exception in redis operation :: segmentName : " + cacheKey.getSegmentName());
        }
        return cacheVersion;
    }
}
