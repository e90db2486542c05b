/*
 * Creates and hands out Redis connection pools per RedisShard through RedisConnectionPoolHandler,
 * keyed by the shard's connection pool name. initializeConnectionPool builds a pool only when none
 * is registered under that name. That pool uses the configured connection cap and read timeout
 * plus the shard's database number, so repeat calls for the same shard do nothing.
 * getRedisConnection borrows a connection from the pool of the same name and wraps it in
 * JJedisImpl, whose close returns it. Failures in either method are rethrown as this library's
 * exceptions. The one exception is the "not configured" case, which is only logged.
 */
package zoho.internal.commons.cache.redis;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cg.RedisPoolConfig;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.exception.InitializationException;
import com.zoho.commons.exception.ZCLException;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisConnectionHandlerImpl extends RedisConnectionHandler {

    /**
     * The logger is named after the parent class, so these messages appear under
     * RedisConnectionHandler rather than this class.
     */
    private static final Logger LOGGER = Logger.getLogger(RedisConnectionHandler.class.getName());

    private final int defaultRedisMaxActiveConnections;
    private final int defaultRedisReadTimeout;

    public RedisConnectionHandlerImpl(int defaultRedisMaxActiveConnections, int defaultRedisReadTimeout) {
        this.defaultRedisMaxActiveConnections = defaultRedisMaxActiveConnections;
        this.defaultRedisReadTimeout = defaultRedisReadTimeout;
    }

    @Override
    public void initializeConnectionPool(RedisShard redisShard) throws InitializationException
    {
        try {
            // A null shard throws NullPointerException inside the try; its message is null, so the
            // catch rethrows it as InitializationException.
            if (RedisConnectionPoolHandler.getPoolInfo(Objects.requireNonNull(redisShard).getConnectionPoolName()) == null)
            {
                RedisPoolConfig redisPoolConfig = new RedisPoolConfig();
                redisPoolConfig.setMaxActiveConn(defaultRedisMaxActiveConnections);
                // Max idle equals max active, so the pool may keep every connection it has created
                // without closing any as surplus.
                redisPoolConfig.setMaxIdleConn(defaultRedisMaxActiveConnections);
                redisPoolConfig.setReadTimeout(defaultRedisReadTimeout);

                redisPoolConfig.setDbName(redisShard.getDbNum());
                // A cluster address of "default", in any letter case, selects the initialize
                // overload without an address; any other value is passed on as the server address.
                if(redisShard.getClusterIp().equalsIgnoreCase("default"))
                {
                    RedisConnectionPoolHandler.initialize(redisShard.getConnectionPoolName(), redisPoolConfig);
                }
                else {
                    RedisConnectionPoolHandler.initialize(redisShard.getClusterIp(), redisShard.getConnectionPoolName(), redisPoolConfig);
                }
                LOGGER.log(Level.INFO, "[ZCL-Redis] Initialised RedisShard : {0}", new Object[]{redisShard});
            }
        }
        // This is in order to ignore exception caused by some environments where redis is not configured
        // but redis category is tried to be initialized
        catch (Exception e) {
            // The failure is swallowed only when the message contains this exact text: it is
            // logged as SEVERE and no pool is created. Every other failure, including one with a
            // null message, aborts initialization.
            if(e.getMessage() != null && e.getMessage().contains("Redis server details are not configured."))
            {
                LOGGER.log(Level.SEVERE, e, () -> "Skipping initialization as Redis details are not configured :: RedisShard : " + redisShard);
            }
            else {
                throw new InitializationException("[ZCL-Redis] Exception in initializing RedisShard : " + redisShard, e);
            }
        }
    }

    @Override
    public JJedis getRedisConnection(RedisShard redisShard)
    {
        try {
            // requireNonNull runs inside the try, so a null shard, a failed borrow and a failed
            // wrapper construction all surface as ZCLException.
            return new JJedisImpl(RedisConnectionPoolHandler.getRedisConnection(Objects.requireNonNull(redisShard).getConnectionPoolName()));
        }
        catch (Exception e) {
            throw new ZCLException("[ZCL-Redis] Exception in getting redis connection :: RedisShard : " + redisShard, e);
        }
    }
}
