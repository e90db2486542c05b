/*
 * Identifies a Redis target by cluster address and database number, both validated in the
 * constructor. It derives the connection pool name under which pools are registered and looked up.
 * Equality and hash use only the address and database number and accept any RedisShard
 * implementation. As a result, equal shards build the same pool name and are interchangeable as
 * map or set keys.
 */
package zoho.internal.commons.cache.shards.redis;

import com.adventnet.iam.IAMUtil;
import com.google.common.base.Preconditions;
import com.zoho.commons.cache.shards.redis.RedisShard;

import java.util.Objects;

public class RedisShardImpl implements RedisShard {
    private final String clusterIp;
    private final int dbNum;
    /**
     * Built lazily on first use, so toString shows null until getConnectionPoolName has been
     * called once.
     */
    private String connectionPoolName;

    public RedisShardImpl(String clusterIp, int dbNum)
    {
        Preconditions.checkNotNull(clusterIp);
        // "default" is accepted in any letter case, but equals compares addresses
        // case-sensitively, so "Default" and "default" are distinct shards with distinct pool
        // names.
        Preconditions.checkArgument(clusterIp.equalsIgnoreCase("default") || IAMUtil.isIP(clusterIp));
        // Only database numbers 1 through 14 pass; 0 and 15 are rejected with a message naming the
        // address and number.
        Preconditions.checkArgument(dbNum>0 && dbNum<15,"[ZCL-Redis] dbNum invalid : clusterIp=%s, dbNum=%s",clusterIp,dbNum);
        this.clusterIp = clusterIp;
        this.dbNum = dbNum;
    }

    @Override
    public String getClusterIp()
    {
        return clusterIp;
    }

    @Override
    public int getDbNum()
    {
        return dbNum;
    }

    @Override
    public String getConnectionPoolName()
    {
        if (connectionPoolName == null)
        {
            // For example, "default" with dbNum 3 gives "zoho_commons_pool_default_3". Concurrent
            // first calls may each build the string, but they build equal strings.
            connectionPoolName = "zoho_commons_pool_" + getClusterIp() + "_" + dbNum;
        }
        return connectionPoolName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof RedisShard))
        {
            return false;
        }
        RedisShard that = (RedisShard) o;
        return this.getClusterIp().equals(that.getClusterIp()) &&
                this.getDbNum() == that.getDbNum();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.getClusterIp(), this.getDbNum());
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
