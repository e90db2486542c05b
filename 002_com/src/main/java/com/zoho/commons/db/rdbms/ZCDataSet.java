package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a DataSet and turns every SQLException into a ZCLSQLException. When built with a
 * Connection it owns that connection and closes it in close(), so callers should use
 * try-with-resources.
 */
public class ZCDataSet implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ZCDataSet.class.getName());

    private final DataSet dataSet;

    /**
     * Null when built from a DataSet alone; close() then closes only the data set.
     */
    private Connection conn;

    /**
     * @param conn - Connection
     * @param dataSet - DataSet
     */
    ZCDataSet(Connection conn, DataSet dataSet) {
        this.dataSet = dataSet;
        this.conn = conn;
    }

    /**
     * @param dataSet - DataSet
     */
    ZCDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * <h1>Description</h1>
     * <p>Move the cursor to the next row</p>
     * @return boolean
     * @throws ZCLSQLException - If any exception occurred
     */
    public boolean next() throws ZCLSQLException {
        try {
            return dataSet.next();
        } catch (SQLException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Return raw type of the column or derived type from the query for the specified column</p>
     * @param columnIndex - The column number starting from one.
     * @return Object
     * @throws ZCLSQLException - If any exception occurred
     */
    public Object getValue(int columnIndex) throws ZCLSQLException {
        try {
            // When the data set reports only Types.OTHER, the value is read using the column type
            // from the underlying result set adapter instead.
            if (dataSet.getColumnType(columnIndex) == Types.OTHER) {
                return dataSet.getValue(columnIndex, dataSet.getResultSetAdapter().getColumnType(columnIndex));
            }
            return dataSet.getValue(columnIndex);
        } catch (SQLException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Same as the other getValue() method but accepts an extra parameter with the value of sql column type</p>
     * @param columnIndex - The column number starting from one.
     * @param columnType - The value of the sql column type.
     * @return Object
     * @throws ZCLSQLException - If any exception occurred
     */
    public Object getValue(int columnIndex, int columnType) throws ZCLSQLException {
        try {
            return dataSet.getValue(columnIndex, columnType);
        } catch (SQLException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Return the raw type of the column or the derived type from the query for the specified column</p>
     * @param columnName - the name of the column
     * @return Object
     * @throws ZCLSQLException - If any exception occurred
     */
    public Object getValue(String columnName) throws ZCLSQLException {
        try {
            return dataSet.getValue(columnName);
        } catch (SQLException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Returns the name of the target column mapped to the source column of index</p>
     * @param columnIndex - The column number starting from one.
     * @return String
     * @throws ZCLSQLException - If any exception occurred
     */
    public String getColumnName(int columnIndex) throws ZCLSQLException {
        try {
            return dataSet.getColumnName(columnIndex);
        } catch (SQLException exp) {
            throw ZCLSQLException.getException(exp);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Returns the number of columns in the DataSet.</p>
     * @return int
     * @throws ZCLSQLException - If any exception occurred
     */
    public int getColumnCount() throws ZCLSQLException {
        try {
            return dataSet.getColumnCount();
        } catch (SQLException sqle) {
            throw ZCLSQLException.getException(sqle);
        }
    }

    /**
     * <h1>Description</h1>
     * Returns the data type of the column at columnIndex.
     * @param columnIndex - The column number starting from one.
     * @return String
     * @throws ZCLSQLException - If any exception occurred
     */
    public String getColumnDataType(int columnIndex) throws ZCLSQLException {
        try {
            return dataSet.getColumnDataType(columnIndex);
        } catch (SQLException e) {
            throw ZCLSQLException.getException(e);
        }
    }

    /**
     * <h1>Description</h1>
     * <p>Closes the current DataSet and the Connection, if any</p>
     * @throws ZCLSQLException - If any exception occurred
     */
    @Override
    public void close() throws ZCLSQLException {
        // The data set is closed before the connection it reads from. If closing the data set
        // fails, the connection is still closed and the data set's exception is thrown.
        if (dataSet != null) {
            try {
                dataSet.close();
            } catch (RuntimeException | SQLException exp) {
                LOGGER.log(Level.SEVERE, "Exception while closing DataSet", exp);
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (RuntimeException | ZCLSQLException ce) {
                        LOGGER.log(Level.SEVERE, "Exception while closing Connection", ce);
                    }
                }
                throw ZCLSQLException.getException(exp);
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (RuntimeException | ZCLSQLException exp) {
                LOGGER.log(Level.SEVERE, "Exception while closing Connection", exp);
                throw ZCLSQLException.getException(exp);
            }
        }
    }

}
