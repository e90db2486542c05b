package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that run statements against the time-series database connection. Every SQL,
 * query-construction or metadata failure reaches the caller as a ZCLSQLException.
 */
public class TimeSeriesDBDataAccess {

    private static final Logger LOGGER = Logger.getLogger(TimeSeriesDBDataAccess.class.getName());

    /**
     * <h1>Description</h1>
     * <p>Execute the Insert query for time series database connection</p>
     * @param tableName - table name to insert the value
     * @param insertVal - column and value map
     * @throws ZCLSQLException - if any exception happened
     */
    public static void insert(String tableName, Map<Column, Object> insertVal) throws ZCLSQLException {
        // Try-with-resources closes the connection whether the insert succeeds or fails.
        try (Connection con = Connection.getTimeSeriesDBConnection()) {
            con.execute(QueryConstructor.getInstance().getInsertSqlForTimeSeriesDB(tableName, insertVal));
        } catch (SQLException | QueryConstructionException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Execute the Insert query for time series database connection based on select query values</p>
     * @param tableName - table name to insert the value
     * @param insertColumns - Insert columns list
     * @param selectQuery - Select query to fetch values to insert
     * @throws ZCLSQLException - if any exception happened
     */
    public static void insert(String tableName, List<String> insertColumns, SelectQuery selectQuery) throws ZCLSQLException {
        // Try-with-resources closes the connection whether the insert-from-select succeeds or
        // fails.
        try (Connection con = Connection.getTimeSeriesDBConnection()) {
            con.execute(QueryConstructor.getInstance().getInsertSqlForTimeSeriesDB(tableName, insertColumns, selectQuery));
        } catch (SQLException | QueryConstructionException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p> Executes a select query and returns required data</p>
     * @param selectQuery - SelectQuery
     * @return ZCDataSet
     * @throws ZCLSQLException - If any exception happens
     */
    public static ZCDataSet getDataSet(SelectQuery selectQuery) throws ZCLSQLException {
        // A null query fails here with a NullPointerException, before any metadata lookup or
        // connection is opened.
        List<Column> selectColumns = Objects.requireNonNull(selectQuery).getSelectColumns();
        TableDefinition tableDefinition = null;
        for (Column column : selectColumns) {
            // Only columns that wrap an inner column and carry a non-zero function get their type
            // filled in. Plain columns are left untouched.
            if (column.getColumn() != null && column.getFunction() != 0) {
                // The table definition is loaded lazily, at most once, from the first table in the
                // query's table list. Every wrapped column is resolved against that table alone.
                if (tableDefinition == null) {
                    try {
                        tableDefinition = MetaDataUtil.getTableDefinitionByName(((Table) selectQuery.getTableList().get(0)).getTableName());
                    } catch (MetaDataException exp) {
                        throw ZCLSQLException.getException(exp);
                    }
                }
                Column tempColumn = column.getColumn();
                // Walks down the nested columns. The first one whose name matches a column of the
                // table supplies the SQL type and data type. If none match, the outer column keeps
                // its existing type.
                while (tempColumn != null) {
                    ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(tempColumn.getColumnName());
                    if (columnDefinition != null) {
                        column.setType(columnDefinition.sqlType());
                        column.setDataType(columnDefinition.getDataType());
                        break;
                    }
                    tempColumn = tempColumn.getColumn();
                }
            }
        }
        // Declared outside the try because on success both stay open. The returned ZCDataSet then
        // owns the connection and closes it in its close().
        Connection connection = null ;
        java.sql.Statement stmt = null ;
        try{
            connection = Connection.getTimeSeriesDBConnection();
            stmt = connection.createStatement();
            // Asks the driver to fetch rows in batches of 200 rather than all at once.
            stmt.setFetchSize(200);

            return new ZCDataSet(connection, DistDBDataAccess.executeAndGetDS(stmt, selectQuery));
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "[ZCL-TIME_SERIES_DB] Exception :: selectQuery : " + selectQuery, exp);
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                throw ZCLSQLException.getException(exp);
            }
            // If closing the connection throws, that exception propagates instead of the original
            // one.
            if (connection != null) {
                connection.close();
            }
            throw ZCLSQLException.getException(exp);
        }
    }

}
