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
 * Static helpers for the time series database. Each call takes its own connection from
 * getTimeSeriesDBConnection.
 */
public class TimeSeriesDBDataAccess {

    private static final Logger LOGGER = Logger.getLogger(TimeSeriesDBDataAccess.class.getName());

    /**
     * Inserts a row into the given table.
     *
     * @param tableName
     *            The table to which the row should be inserted
     * @param values
     *            The column vs value map of the row
     * 
     * @throws ZCLSQLException
     *             If there is an error while executing the insert query
     */
    public static void insert(String tableName, Map<Column, Object> values) throws ZCLSQLException {
        // The connection is closed by try-with-resources after every single insert.
        try (Connection connection = Connection.getTimeSeriesDBConnection()) {
            final long startMills = System.currentTimeMillis();
            String sql = QueryConstructor.getInstance().getInsertSqlForTimeSeriesDB(tableName, values);
            // Times how long building the SQL takes, in milliseconds. Execution is timed
            // separately from startMills2.
            final long insertStringConstructionTime = System.currentTimeMillis() - startMills;
            final long startMills2 = System.currentTimeMillis();

            connection.execute(sql);
            // Execution time fills {0} and construction time fills {1}, matching the order in the
            // message.
            LOGGER.log(Level.INFO, "[TimeSeriesDBDataAccess] Time taken for inserting row {0} and Time taken for constructing insert query string {1}", new Object[]{System.currentTimeMillis() - startMills2, insertStringConstructionTime});
        } catch (SQLException | QueryConstructionException ex) {
            throw ZCLSQLException.handleException(ex);
        }
    }

    /**
     * Inserts the row(s) inside the table <code>tableName</code>. The rows will be based on the given SELECT query.
     *
     * @param tableName
     *            The table to which the row(s) have to be inserted
     * @param columns
     *            The list of columns for which the values have to be set
     * @param selectQuery
     *            The SELECT query which determines the row(s) to be inserted
     * 
     * @throws ZCLSQLException
     *             If there is an error while executing the insert query
     */
    public static void insert(String tableName, List<String> columns, SelectQuery selectQuery) throws ZCLSQLException {
        try (Connection connection = Connection.getTimeSeriesDBConnection()) {
            String sql = QueryConstructor.getInstance().getInsertSqlForTimeSeriesDB(tableName, columns, selectQuery);
            connection.execute(sql);
        } catch (SQLException | QueryConstructionException ex) {
            throw ZCLSQLException.handleException(ex);
        }
    }

    /**
     * Executes the <code>selectQuery</code> query and returns the queried result as a resultset
     *
     * @param selectQuery
     *            The query which needs to be executed
     *
     * @return The queried data for the respective SELECT query
     *
     * @throws ZCLSQLException
     *             If the database access fails
     */
    public static ZCDataSet getDataSet(SelectQuery selectQuery) throws ZCLSQLException {
        // A null selectQuery fails here with NullPointerException before any connection is taken.
        List<Column> columnList = Objects.requireNonNull(selectQuery).getSelectColumns();
        TableDefinition tableDefinition = null;
        for (Column col : columnList) {
            // Only select columns that wrap another column and carry a non-zero function get a
            // type set.
            if (col.getColumn() != null && col.getFunction() != 0) {
                // function columns take the SQL type of the first wrapped column defined in the table
                if (tableDefinition == null) {
                    try {
                        // The definition of the query's first table is loaded at most once and is
                        // reused for every function column.
                        tableDefinition = MetaDataUtil.getTableDefinitionByName(((Table) selectQuery.getTableList().get(0)).getTableName());
                    } catch (MetaDataException ex) {
                        throw ZCLSQLException.handleException(ex);
                    }
                }
                Column column = col.getColumn();
                // Walks inward through nested wrapped columns until one is defined in that table.
                // For example, a function over a function over column C takes C's SQL type. If no
                // match is found, the type is left unchanged.
                while (column != null) {
                    ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(column.getColumnName());
                    if (columnDefinition != null) {
                        col.setType(columnDefinition.sqlType());
                        break;
                    }
                    column = column.getColumn();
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
            // On success the connection is not closed here. It is handed to ZCDataSet together
            // with the data.
            return new ZCDataSet(connection, DistDBDataAccess.executeAndGetDS(statement, selectQuery));
        } catch (final Exception ex) {
            // On failure the statement and connection are closed. The original exception is the
            // one converted, even when closing the statement fails.
            LOGGER.log(Level.SEVERE, "[ZCL-TIME_SERIES_DB] Exception :: selectQuery : " + selectQuery, ex);
            if (statement != null) {
                try {
                    statement.close();
                } catch (final SQLException ignored) {
                    throw ZCLSQLException.handleException(ex);
                }
            }
            if (connection != null) {
                connection.close();
            }
            throw ZCLSQLException.handleException(ex);
        }
    }

}
