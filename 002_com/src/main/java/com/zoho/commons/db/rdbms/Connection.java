/*
 * Wraps a JDBC connection so that opening is tracked and closing is reported. A wrapper is built
 * either around a connection that is already open, as for the time-series source, or around a
 * DataSource. In the DataSource case, the real connection is fetched from master or slave only
 * when the first statement or query method calls init. Each opening records the time and registers
 * the wrapper with ResourceTracker. close releases the connection, logs when it was held longer
 * than the configured threshold, and unregisters it.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.SlaveDataSource;
import com.google.common.base.Preconditions;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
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
   * The threshold in milliseconds, read once when the class loads.
   */
  private static final long CONN_OPEN_NOTIFY_TIME = ZCLProperties.getLong("connCloseDelayNotifyTime");

  /**
   * Stays null for a DataSource-backed wrapper until init runs. Once it is non-null, the wrapper
   * has been opened and registered.
   */
  private java.sql.Connection conn;
  private DataSource dataSource;
  private long initializeTime;
  private final DBAccessAPI dbAccessInstance;

  /**
   * The eager form: tracking starts at construction.
   */
  private Connection(java.sql.Connection conn, DBAccessAPI dbAccessInstance) {
    this.conn = Objects.requireNonNull(conn);
    initializeTime = System.currentTimeMillis();
    this.dbAccessInstance = dbAccessInstance;
    ResourceTracker.openResource(this);
  }

  /**
   * The lazy form: no connection is opened and nothing is tracked until init.
   */
  private Connection(DataSource dataSource, DBAccessAPI dbAccessInstance) {
    this.dataSource = dataSource;
    this.dbAccessInstance = dbAccessInstance;
  }

  static Connection getConnection() throws SQLException {
    // Uses master with no DBAccessAPI. Nothing is opened here.
    return getConnection(DataSource._MASTER, null);
  }

  @SuppressWarnings("squid:S2095")
  private static java.sql.Connection _getRDBMSConnection(DataSource dataSource) throws SQLException {
    try {
      java.sql.Connection conn;
      // A null dataSource throws NullPointerException, which the generic catch below wraps in
      // SQLException.
      switch(Objects.requireNonNull(dataSource)) {
        case _MASTER:
          conn = QueryConstructor.REL_API.getConnection();
          break;
        case _SLAVE:
          conn = ((SlaveDataSource) BeanUtil
                  .lookup(DataSource._SLAVE.getBeanName())).getConnection();
          break;
        default:
          throw new IllegalStateException("Unsupported datasource : " + dataSource);
      }
      return conn;
    } catch(SQLException e) {
      throw e;
    } catch(Exception e) {
      throw new SQLException("[ZCL-RDBMS] Exception while getting connection", e);
    }
  }

  static Connection getConnection(DataSource dataSource, DBAccessAPI dbAccessInstance) throws SQLException {
    // Opens nothing, so connection failures surface on the first statement or query.
    return new Connection(dataSource, dbAccessInstance);
  }

  @SuppressWarnings("squid:S2095")
  static Connection getTimeSeriesDBConnection() throws SQLException {
    try {
      return new Connection(DistDBDataAccess.getConnection(), null);
    }catch(RuntimeException | SQLException e){
      throw e;
    }
    catch(Exception e) {
      String message = e.getMessage();
      // These message texts signal missing distdb configuration and become IllegalStateException.
      // Everything else becomes SQLException.
      if (message != null && (message.contains("No additional datasources defined.")
              || message.contains("Given DataSource name: distdb is not configured")))
        throw new IllegalStateException("distdb related configs is missing in persistence-configuration.xml. Refer https://git.example/opensource/distdbclient");
      else
        throw new SQLException(e);
    }
  }

  private void init() throws SQLException {
    // The guard makes init repeatable: later calls reuse the same connection and do not register
    // it again.
    if(conn == null) {
      // Only the lazy form reaches here, and a null dataSource fails with IllegalStateException.
      Preconditions.checkState(dataSource != null);
      conn = _getRDBMSConnection(dataSource);
      initializeTime = System.currentTimeMillis();
      ResourceTracker.openResource(this);
    }
  }

  PreparedStatement prepareStatement(String sql) throws SQLException {
    init();
    return conn.prepareStatement(sql);
  }

  java.sql.Statement createStatement() throws SQLException {
    init();
    return conn.createStatement();
  }

  DataSet executeQuery(Query query, String sql) throws SQLException, QueryConstructionException {
    init();
    return RelAPIUtil.execute(conn, query, sql, dbAccessInstance);
  }

  DataSet executeQuery(String sql) throws  SQLException, QueryConstructionException {
    // A blank sql string is rejected before any connection is opened.
    Preconditions.checkArgument(StringUtils.isNotBlank(sql));
    init();
    return QueryConstructor.REL_API.executeQuery(sql, conn);
  }

  void execute(String sql) throws  SQLException {
    init();
    QueryConstructor.REL_API.execute(conn, sql);
  }


  @Override
  public void close() throws ZCLSQLException {
    try {
      // A lazy wrapper that was never used skips closing and, in finally, untracking.
      if(conn != null) {
        conn.close();
        if(LOGGER.isLoggable(Level.INFO)) {
          // For example, a connection opened at 1000 and closed at 7000 against a threshold of
          // 5000 logs 6000.
          long connOpenTime = System.currentTimeMillis() - initializeTime;
          if (connOpenTime > CONN_OPEN_NOTIFY_TIME) {
            LOGGER.log(Level.INFO, "[ZCL-RDBMS] Connection has been kept alive for more than {0} ms", connOpenTime);
          }
        }
      }
    } catch (SQLException e) {
      throw ZCLSQLException.getException(e);
    } finally {
      // Runs in finally, so the wrapper is unregistered even when closing throws.
      if(conn != null) {
        ResourceTracker.closeResource(this);
      }
    }
  }
}
