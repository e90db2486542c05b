/*
 * Runs inserts and selects against the time-series database, and each call opens its own
 * connection through Connection.getTimeSeriesDBConnection. Inserts build their SQL through
 * QueryConstructor's time-series methods and close the connection when done. Selects go through
 * DistDBDataAccess and hand the still-open connection to the returned ZCDataSet. SQL,
 * query-construction and metadata failures are rethrown as ZCLSQLException.
 */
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

public class TimeSeriesDBDataAccess {
    private static final Logger LOGGER = Logger.getLogger(TimeSeriesDBDataAccess.class.getName());

    public static void insert(String tableName, Map<Column, Object> insertValues) throws ZCLSQLException {
        // try-with-resources closes the connection whether or not execute succeeds.
        try (Connection con = Connection.getTimeSeriesDBConnection()){
            con.execute(QueryConstructor.getInstance().getInsertSqlForTimeSeriesDB(tableName, insertValues));
        }
        catch(SQLException | QueryConstructionException e) {
            throw ZCLSQLException.getException(e);
        }
    }

    public static void insert(String tableName, List<String> columnList , SelectQuery selectQuery) throws ZCLSQLException {
        try(Connection connection = Connection.getTimeSeriesDBConnection()) {
            connection.execute(QueryConstructor.getInstance().getInsertSqlForTimeSeriesDB(tableName,columnList,selectQuery));
        } catch (SQLException | QueryConstructionException | MetaDataException e) {
            throw ZCLSQLException.getException(e);
        }
    }

    /*
     * Adjusts the sql type and data type of the select columns before executing the query through DistDB,
     * returns a dataset wrapping the connection and the result
     */
    public static ZCDataSet getDataSet(SelectQuery selectQuery) throws ZCLSQLException {
        // A null selectQuery fails here with NullPointerException. Only columns that wrap another
        // column and carry a non-zero function code are adjusted.
        List<Column> cols = Objects.requireNonNull(selectQuery).getSelectColumns();
        TableDefinition tableDefinition = null;
        for(Column col : cols) {
            if(col.getColumn() != null && col.getFunction() != 0) { // functions are applied
                // The table definition is loaded lazily, only once, and only when some function
                // column needs it. It comes from the first table in the query, and a metadata
                // failure aborts the call.
                if(tableDefinition == null) {
                    try {
                        tableDefinition = MetaDataUtil.getTableDefinitionByName(((Table) selectQuery.getTableList().get(0)).getTableName());
                    } catch (MetaDataException ex) {
                        throw ZCLSQLException.getException(ex);
                    }
                }
                Column c = col.getColumn();
                // Walks inward through nested columns until one matches a column of that table,
                // then copies its SQL type and data type onto the outer function column. For
                // example, a function over a function over column V takes V's types. If nothing
                // matches, the column is left as it is.
                while(c != null) {
                    ColumnDefinition cd = tableDefinition.getColumnDefinitionByName(c.getColumnName());
                    if(cd != null) {
                        col.setType(cd.sqlType());
                        col.setDataType(cd.getDataType());
                        break;
                    }
                    c = c.getColumn();
                }
            }
        }

        Connection connection = null;
        java.sql.Statement statement = null;
        try {
            connection = Connection.getTimeSeriesDBConnection();
            statement = connection.createStatement();
            // Rows are fetched from the database 200 at a time.
            statement.setFetchSize(200);
            // On success the connection is not closed here; its ownership passes to the returned
            // ZCDataSet.
            return new ZCDataSet(connection, DistDBDataAccess.executeAndGetDS(statement, selectQuery));
        } 
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "[ZCL-TIME_SERIES_DB] Exception :: selectQuery : " + selectQuery, ex);
            if(statement != null) {
                try {
                    statement.close();
                } catch(SQLException e) {
                    throw ZCLSQLException.getException(ex);
                }
            }
            if(connection != null) connection.close();
            throw ZCLSQLException.getException(ex);
        }
    }
}
