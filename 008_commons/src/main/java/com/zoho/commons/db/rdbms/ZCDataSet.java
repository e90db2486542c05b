/*
 * Wraps a query DataSet so callers get ZCLSQLException instead of SQLException, and can tie the
 * connection the rows came from to the result's lifetime. Each reader forwards to the DataSet
 * unchanged apart from that exception translation. As an AutoCloseable it fits try-with-resources,
 * where close() releases the DataSet and then, if one was given, the Connection.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZCDataSet implements AutoCloseable {

    private static final Logger LOGGER;
    private final DataSet dataSet;
    /**
     * Null when built with the one-argument constructor; close() then leaves the connection to
     * whoever holds it.
     */
    private Connection conn;

    static {
        LOGGER = Logger.getLogger(ZCDataSet.class.getName());
    }

    /**
     * Use when the result owns the connection: close() also closes conn.
     */
    ZCDataSet(Connection conn, DataSet dataSet) {
        this.dataSet = dataSet;
        this.conn = conn;
    }

    /**
     * Use when the caller keeps the connection open beyond this result.
     */
    ZCDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Advances to the next row; as in WriteStatement, it is called before the first getValue.
     */
    public boolean next() throws ZCLSQLException {
        try {
            return this.dataSet.next();
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public Object getValue(int columnIndex) throws ZCLSQLException {
        try {
            return this.dataSet.getValue(columnIndex);
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public Object getValue(int columnIndex, int columnType) throws ZCLSQLException {
        try {
            return this.dataSet.getValue(columnIndex, columnType);
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public Object getValue(String columnName) throws ZCLSQLException {
        try {
            return this.dataSet.getValue(columnName);
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public String getColumnName(int columnIndex) throws ZCLSQLException {
        try {
            return this.dataSet.getColumnName(columnIndex);
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public int getColumnCount() throws ZCLSQLException {
        try {
            return this.dataSet.getColumnCount();
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public String getColumnDataType(int columnIndex) throws ZCLSQLException {
        try {
            return this.dataSet.getColumnDataType(columnIndex);
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    @Override
    public void close() throws ZCLSQLException {
        // The data set is closed before the connection. A failure here is logged and rethrown,
        // after the connection is closed.
        if (this.dataSet != null) {
            try {
                this.dataSet.close();
            } catch (RuntimeException | SQLException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing DataSet", e);
                // The connection is still closed when the DataSet fails to close, so it is not
                // left open; its own failure is only logged, so the DataSet error is the one
                // rethrown.
                if (this.conn != null) {
                    try {
                        this.conn.close();
                    } catch (RuntimeException | ZCLSQLException ce) {
                        LOGGER.log(Level.SEVERE, "Exception while closing Connection", ce);
                    }
                }
                throw ZCLSQLException.handleException(e);
            }
        }
        if (this.conn != null) {
            try {
                this.conn.close();
            } catch (RuntimeException | ZCLSQLException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing Connection", e);
                // On the normal path a connection failure is both logged and rethrown.
                throw ZCLSQLException.handleException(e);
            }
        }
    }
}
