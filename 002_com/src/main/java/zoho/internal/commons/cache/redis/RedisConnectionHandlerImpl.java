/*
 * Creates and hands out pooled Redis connections for a RedisShard through
 * RedisConnectionPoolHandler, with pools keyed by the shard's connection pool name.
 * initializeConnectionPool builds a pool once per name from the defaults given to the constructor.
 * getRedisConnection then borrows from that pool and wraps the connection in JJedisImpl, whose
 * close returns it.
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

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionHandler.class.getName());

	private final int defaultRedisMaxActiveConnections;
	private final int defaultRedisReadTimeout;

	public RedisConnectionHandlerImpl(int defaultRedisMaxActiveConnections, int defaultRedisReadTimeout) {
		this.defaultRedisMaxActiveConnections = defaultRedisMaxActiveConnections;
		this.defaultRedisReadTimeout = defaultRedisReadTimeout;
	}

	@Override
	public void initializeConnectionPool(RedisShard redisShard) throws InitializationException {
		try {
			// A pool already registered under this name is left as it is, so repeated calls for
			// the same shard do nothing.
			if (RedisConnectionPoolHandler.getPool(Objects.requireNonNull(redisShard).getConnectionPoolName()) == null) {
				RedisPoolConfig redisPoolConfig = new RedisPoolConfig();
				redisPoolConfig.setMaxActiveConn(defaultRedisMaxActiveConnections);
				redisPoolConfig.setMaxIdleConn(defaultRedisMaxActiveConnections);
				redisPoolConfig.setReadTimeout(defaultRedisReadTimeout);
				redisPoolConfig.setDbName(redisShard.getDbNum());
				// Shards whose cluster IP is "default", in any letter case, use the overload
				// without an address, while any other cluster IP is passed along explicitly.
				if (redisShard.getClusterIp().equalsIgnoreCase("default")) {
					RedisConnectionPoolHandler.initialize(redisShard.getConnectionPoolName(), redisPoolConfig);
				} else {
					RedisConnectionPoolHandler.initialize(redisShard.getClusterIp(), redisShard.getConnectionPoolName(), redisPoolConfig);
				}
				LOGGER.log(Level.INFO, "[ZCL-Redis] Initialised RedisShard : {0}", new Object[]{redisShard});
			}
		} catch (Exception e) {
			// A failure whose message contains this text is only logged, so startup goes on
			// without that pool. Any other failure, including a null shard, is rethrown as
			// InitializationException.
			if (e.getMessage() != null && e.getMessage().contains("Redis server details are not configured.")) {
				LOGGER.log(Level.SEVERE, e, () -> "Skipping initialization as Redis details are not configured :: RedisShard : " + redisShard);
			} else {
				throw new InitializationException("[ZCL-Redis] Exception in initializing RedisShard : " + redisShard, e);
			}
		}
	}

	@Override
	public JJedis getRedisConnection(RedisShard redisShard) {
		try {
			// A null shard or a pool failure is rethrown as ZCLException, and the caller owns the
			// returned JJedis and must close it.
			return new JJedisImpl(RedisConnectionPoolHandler.getRedisConnection(Objects.requireNonNull(redisShard).getConnectionPoolName()));
		} catch (Exception e) {
			throw new ZCLException("[ZCL-Redis] Exception in getting redis connection :: RedisShard : " + redisShard, e);
		}
	}

}
