/*
 * Wraps a JDBC connection taken from the master data source, the slave data source bean, or the
 * distributed time-series store, and runs statements and queries over it. The constructor stamps
 * the open time and registers the wrapper with ResourceTracker. close closes the JDBC connection,
 * logs when it stayed open longer than the configured threshold, and deregisters in a finally
 * block. Callers must close each instance, for example with try-with-resources.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.SlaveDataSource;
import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLSQLException;
import com.zoho.commons.util.PropertiesUtil;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * A database connection
 *
 */
public class Connection implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());
    /**
     * Threshold in milliseconds, read once when the class loads.
     */
    private static final long CONN_OPEN_NOTIFY_TIME = PropertiesUtil.ZCLProperties.getLong("connCloseDelayNotifyTime");

    private final java.sql.Connection conn;
    private final long initializeTime;
    private final DBAccessAPI dbAccessInstance;

    private Connection(java.sql.Connection conn, DBAccessAPI dbAccessInstance) {
        this.conn = conn;
        // close subtracts this timestamp from the current time to get how long the connection was
        // open.
        this.initializeTime = System.currentTimeMillis();
        this.dbAccessInstance = dbAccessInstance;
        // Paired with ResourceTracker.closeResource in close, which runs even when closing fails.
        ResourceTracker.openResource(this);
    }

    static Connection getConnection() throws SQLException {
        // The no-argument form always uses the master and passes no DBAccessAPI.
        return Connection.getConnection(DataSource._MASTER, null);
    }

    static Connection getConnection(DataSource dataSource, DBAccessAPI dbAccessInstance) throws SQLException {
        switch (dataSource) {
            case _MASTER:
                return new Connection(QueryConstructionUtil.REL_API.getConnection(), dbAccessInstance);
            case _SLAVE:
                try {
                    // The slave connection comes from a bean looked up by name; any lookup, cast
                    // or connection failure is rethrown as SQLException.
                    return new Connection(((SlaveDataSource) BeanUtil.lookup(DataSource._SLAVE.getBeanName())).getConnection(), dbAccessInstance);
                } catch (Exception e) {
                    throw new SQLException("[ZCL-RDBMS] Exception while getting slave connection", e);
                }
            default:
                // Any DataSource other than master and slave is rejected.
                throw new IllegalArgumentException("Unsupported datasource : " + dataSource);
        }
    }

    static Connection getTimeSeriesDBConnection() throws Exception {
        // Time-series connections carry no DBAccessAPI, so dbAccessInstance is null here.
        return new Connection(DistDBDataAccess.getConnection(), null);
    }

    PreparedStatement prepareStatement(String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    java.sql.Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    DataSet executeQuery(Query query, String sql) throws ZCLSQLException {
        // dbAccessInstance goes to RelAPIUtil as given and may be null when the connection came
        // from the no-argument or time-series factory.
        return RelAPIUtil.execute(conn, query, sql, dbAccessInstance);
    }

    DataSet executeQuery(String sql) throws SQLException, QueryConstructionException {
        // A null or blank sql fails with IllegalArgumentException before any database call.
        Preconditions.checkArgument(StringUtils.isNotBlank(sql));
        return QueryConstructionUtil.REL_API.executeQuery(sql, conn);
    }

    void execute(String sql) throws SQLException {
        QueryConstructionUtil.REL_API.execute(conn, sql);
    }

    /**
     * Close the connection. Call this method once done using the connection
     */
    @Override
    public void close() throws ZCLSQLException {
        try {
            if (conn != null) {
                conn.close();
            }
            // Measured after the close, for example 5000 ms open against a threshold of 3000 ms
            // gives a SEVERE log entry.
            final long connOpenTime = System.currentTimeMillis() - this.initializeTime;
            if (connOpenTime > CONN_OPEN_NOTIFY_TIME) {
                LOGGER.log(Level.SEVERE, "[ZCL-RDBMS] Connection has been kept alive for more than {0} ms", new Object[]{connOpenTime});
            }
        } catch (SQLException e) {
            // When conn.close throws, the open-time check is skipped and the SQLException is
            // wrapped.
            throw new ZCLSQLException(e);
        } finally {
            // Runs on both success and failure, so the tracker always sees the connection
            // released.
            ResourceTracker.closeResource(this);
        }
    }
}
