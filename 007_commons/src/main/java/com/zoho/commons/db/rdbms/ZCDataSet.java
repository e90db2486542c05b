/*
 * Wraps a DataSet so that each read call rethrows a checked SQLException as the ZCLSQLException
 * built by handleException, and can also own a Connection that is released with it. Row movement,
 * value reads and column metadata all pass straight through to the DataSet. close releases the
 * DataSet first and then the connection.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.commons.exception.sql.ZCLSQLException.handleException;

public class ZCDataSet implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ZCDataSet.class.getName());

    private final DataSet dataSet;
    /**
     * Not final, and null when the one-argument constructor is used, so close then releases only
     * the DataSet.
     */
    private        Connection conn;

    ZCDataSet(Connection conn, DataSet dataSet) {
        this.dataSet = dataSet;
        this.conn    = conn;
    }

    ZCDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public boolean next() throws ZCLSQLException {
        try {
            return dataSet.next();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    public Object getValue(int index) throws ZCLSQLException {
        try {
        	// For columns of type OTHER, read the value using the type reported by the result set adapter
        	if(dataSet.getColumnType(index) == Types.OTHER) {
        		return dataSet.getValue(index, dataSet.getResultSetAdapter().getColumnType(index));
        	}
            // Columns of any other type are read with the DataSet's own type handling.
            return dataSet.getValue(index);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    public Object getValue(int index, int type) throws ZCLSQLException {
        try {
            return dataSet.getValue(index, type);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    public Object getValue(String columnName) throws ZCLSQLException {
        try {
            return dataSet.getValue(columnName);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    public String getColumnName(int index) throws ZCLSQLException {
        try {
            return dataSet.getColumnName(index);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    public int getColumnCount() throws ZCLSQLException {
        try {
            return dataSet.getColumnCount();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    public String getColumnDataType(int index) throws ZCLSQLException {
        try {
            return dataSet.getColumnDataType(index);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * Order matters: the DataSet is closed before the connection it reads from. A DataSet failure
     * still triggers a connection close, so the connection is not left open.
     */
    public void close() throws ZCLSQLException {

        if (dataSet != null) {
            try {
                dataSet.close();
            } catch (RuntimeException | SQLException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing DataSet", e);
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (RuntimeException | ZCLSQLException ce) {
                        LOGGER.log(Level.SEVERE, "Exception while closing Connection", ce);
                    }
                }
                throw handleException(e);
            }
        }
        // Reached only when the DataSet is null or closed without error, so a connection failure
        // here is the only error and is rethrown.
        if (conn != null) {
            try {
                conn.close();
            } catch (RuntimeException | ZCLSQLException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing Connection", e);
                throw handleException(e);
            }
        }
    }
}
