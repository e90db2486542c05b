/*
 * Stand-in for the host cache layer's Redis pool settings.
 */
package com.zoho.cache.cg;

public class RedisPoolConfig {

    private int maxActiveConn = 8;
    private int maxIdleConn = 8;
    private int readTimeout = 2000;
    private int dbName;

    public int getMaxActiveConn() {
        return maxActiveConn;
    }

    public void setMaxActiveConn(int maxActiveConn) {
        this.maxActiveConn = maxActiveConn;
    }

    public int getMaxIdleConn() {
        return maxIdleConn;
    }

    public void setMaxIdleConn(int maxIdleConn) {
        this.maxIdleConn = maxIdleConn;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getDbName() {
        return dbName;
    }

    public void setDbName(int dbName) {
        this.dbName = dbName;
    }
}
