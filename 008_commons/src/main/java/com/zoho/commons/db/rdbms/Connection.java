/*
 * Wraps a JDBC connection taken from the master relational API, a slave data source bean, or the
 * distributed time-series database, and runs statements and queries on it. Each wrapper registers
 * with ResourceTracker when built and unregisters in close. close also logs when the connection
 * stayed open longer than a configured threshold. Instances are meant for try-with-resources,
 * since only close releases the raw connection.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.SlaveDataSource;
import com.google.common.base.Preconditions;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.commons.util.PropertiesUtil;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class Connection implements AutoCloseable {
	
	    private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());

	    /**
	     * Threshold in milliseconds, read once at class load.
	     */
	    private static final long CONN_OPEN_NOTIFY_TIME = PropertiesUtil.ZCLProperties.getLong("connCloseDelayNotifyTime");

	    final private java.sql.Connection conn;

	    /**
	     * Wall-clock time of wrapping, which close uses to measure how long the connection was
	     * held.
	     */
	    final private long initializeTime;

	    /**
	     * May be null: getConnection() and getTimeSeriesDBConnection pass null. It is only
	     * forwarded to RelAPIUtil.execute.
	     */
	    final private DBAccessAPI dbAccessInstance;

	    private Connection(java.sql.Connection conn, DBAccessAPI dbAccessInstance) {
	        this.conn = conn;
	        this.initializeTime = System.currentTimeMillis();
	        this.dbAccessInstance = dbAccessInstance;
	        // Registering in the constructor means every wrapper is tracked until close, whichever
	        // factory built it.
	        ResourceTracker.openResource(this);
	    }

	    static Connection getConnection() throws SQLException {
	        return getConnection(DataSource._MASTER, null);
	    }

	    private static java.sql.Connection _getConnection(DataSource dataSource) throws SQLException {
	        java.sql.Connection conn = null;
	        try {
	            // A null dataSource throws NullPointerException, which the generic catch below
	            // wraps in a SQLException.
	            switch (Objects.requireNonNull(dataSource)) {
	                case _MASTER:
	                    conn = QueryConstructor.REL_API.getConnection();
	                    break;
	                case _SLAVE:
	                    // The slave data source is looked up as a bean by name on every call.
	                    conn = ((SlaveDataSource) BeanUtil.lookup(DataSource._SLAVE.getBeanName())).getConnection();
	                    break;
					default:
						throw new IllegalStateException("Unsupported datasource : " + dataSource);
	            }
	            return conn;
	        } catch (SQLException e) {
	            // Closes any connection obtained before the failure. SQLExceptions are rethrown
	            // unchanged, and other exceptions are wrapped.
	            if (conn != null) {
	                conn.close();
	            }
	            throw e;
	        }
	        catch (Exception e) {
	            if (conn != null) {
	                conn.close();
	            }
	            throw new SQLException("[ZCL-RDBMS] Exception while getting connection", e);
	        }
	    }

	    static Connection getConnection(DataSource dataSource, DBAccessAPI dbAccessInstance) throws SQLException {
	        return new Connection(_getConnection(dataSource), dbAccessInstance);
	    }

	    static Connection getTimeSeriesDBConnection() throws SQLException {
	        try {
	            return new Connection(DistDBDataAccess.getConnection(), null);
	        } catch(RuntimeException | SQLException e) {
	        	throw e;
	        } catch (Exception e) {
	            // Either message means the distdb data source is not configured, and that is
	            // reported as an IllegalStateException instead of a SQLException.
	            if (e.getMessage() != null && (e.getMessage().contains("No additional datasources defined.") || e.getMessage().contains("Given DataSource name: distdb is not configured"))) {
	                throw new IllegalStateException("distdb related configs is missing in persistence-configuration.xml. Refer https://git.example/opensource/distdbclient");
	            }
	            throw new SQLException(e);
	        }
	    }

	    PreparedStatement prepareStatement(String sql) throws SQLException {
	        return conn.prepareStatement(sql);
	    }

		java.sql.Statement createStatement() throws SQLException {
			return conn.createStatement();
	    }

	    DataSet executeQuery(Query query, String sql) throws SQLException, QueryConstructionException {
	        return RelAPIUtil.execute(conn, query, sql, dbAccessInstance);
	    }

	    DataSet executeQuery(String sql) throws SQLException, QueryConstructionException {
	        // Null, empty or whitespace-only SQL fails with IllegalArgumentException before it
	        // reaches the API.
	        Preconditions.checkArgument(StringUtils.isNotBlank(sql));
	        return QueryConstructor.REL_API.executeQuery(sql, conn);
	    }

	    void execute(String sql) throws SQLException {
	        QueryConstructor.REL_API.execute(conn, sql);
	    }

	    @Override
	    public void close() throws ZCLSQLException {
	        try {
	            if (conn != null) {
	                conn.close();
	            }
	            // Measured after closing. For example, with a threshold of 5000, a connection held
	            // 6200 ms is logged, while one held exactly 5000 ms is not.
	            long connOpenTime = System.currentTimeMillis() - this.initializeTime;
	            if (connOpenTime > CONN_OPEN_NOTIFY_TIME) {
	                LOGGER.log(Level.SEVERE, "[ZCL-RDBMS] Connection has been kept alive for more than {0} ms", new Object[] { Long.valueOf(connOpenTime) });
	            }
	        } catch (SQLException e) {
	            // If closing fails, the duration is not checked and the error is converted by
	            // ZCLSQLException.handleException.
	            throw ZCLSQLException.handleException(e);
	        } finally {
	            // Runs in finally, so the tracker entry is removed even when closing the JDBC
	            // connection fails.
	            ResourceTracker.closeResource(this);
	        }
	    }
}
