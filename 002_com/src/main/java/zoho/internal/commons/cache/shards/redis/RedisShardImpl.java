/*
 * Identifies one Redis database by cluster IP and database number, and derives the connection pool
 * name used to look up its pool. Equality and hash use only the cluster IP and database number, so
 * shards with the same pair share one pool and collapse under distinct().
 */
package zoho.internal.commons.cache.shards.redis;

import com.adventnet.iam.IAMUtil;
import com.google.common.base.Preconditions;
import com.zoho.commons.cache.shards.redis.RedisShard;

import java.util.Objects;

public class RedisShardImpl implements RedisShard {

	private final String clusterIp;
	private final int dbNum;
	private String connectionPoolName;

	public RedisShardImpl(String clusterIp, int dbNum) {
		Preconditions.checkNotNull(clusterIp);
		// The cluster IP must be the literal "default", in any letter case, or pass IAMUtil.isIP.
		// Database numbers 1 through 14 are accepted, so 0 and 15 both fail.
		Preconditions.checkArgument(clusterIp.equalsIgnoreCase("default") || IAMUtil.isIP(clusterIp));
		Preconditions.checkArgument(dbNum > 0 && dbNum < 15, "[ZCL-Redis] dbNum invalid : clusterIp=%s, dbNum=%s", clusterIp, dbNum);
		this.clusterIp = clusterIp;
		this.dbNum = dbNum;
	}

	@Override
	public String getClusterIp() {
		return this.clusterIp;
	}

	@Override
	public int getDbNum() {
		return this.dbNum;
	}

	@Override
	public String getConnectionPoolName() {
		// Built on first call, e.g. clusterIp "default" and dbNum 3 give
		// "zoho_commons_pool_default_3". toString shows null until then.
		if (Objects.isNull(connectionPoolName)) {
			connectionPoolName = "zoho_commons_pool_" + getClusterIp() + "_" + dbNum;
		}
		return connectionPoolName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RedisShard)) {
			return false;
		}
		RedisShard that = (RedisShard) o;
		return getClusterIp().equals(that.getClusterIp()) && getDbNum() == that.getDbNum();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClusterIp(), getDbNum());
	}

	@Override
	public String toString() {
		return "RedisShardImpl{" +
			   "clusterIp='" + clusterIp + '\'' +
			   ", dbNum=" + dbNum +
			   ", connectionPoolName='" + connectionPoolName + '\'' +
			   '}';
	}
}
