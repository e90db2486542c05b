/*
 * Reads and writes a time-series database through Connection.getTimeSeriesDBConnection. Inserts
 * use SQL from QueryConstructionUtil and close their connection at once. Selects leave the
 * connection open and hand it to the returned ZCDataSet.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.distdb.DistDBDataAccess;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeSeriesDBDataAccess {

  private static final Logger LOGGER = Logger.getLogger(TimeSeriesDBDataAccess.class.getName());

  public static void insert(String tableName, Map<Column, Object> values) throws Exception {
    try (Connection connection = Connection.getTimeSeriesDBConnection()) {
      connection.execute(QueryConstructionUtil.getInsertSqlForTimeSeriesDB(tableName, values));
    }
  }


  public static ZCDataSet getDataSet(SelectQuery selectQuery) throws Exception {
    Connection connection = null;
    java.sql.Statement statement = null;

    try {
      connection = Connection.getTimeSeriesDBConnection();
      statement = connection.createStatement();
      statement.setFetchSize(200);

      // On success neither the connection nor the statement is closed here. The connection goes to
      // ZCDataSet with the executed result.
      return new ZCDataSet(connection, DistDBDataAccess.executeAndGetDS(statement, selectQuery));
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "[ZCL-TIME_SERIES_DB] Exception :: selectQuery : " + selectQuery, e);
      if (statement != null) {
        statement.close();
      }

      if (connection != null) {
        connection.close();
      }
      // The original exception is rethrown after logging and closing whatever was opened.
      throw e;
    }
  }
}
