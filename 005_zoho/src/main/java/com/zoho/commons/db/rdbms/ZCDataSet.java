/*
 * Wraps a query result and, when it is built with a connection, owns that connection, so closing
 * the wrapper closes both. The reading methods pass straight through to the underlying result, and
 * close releases the result first and the connection after it.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZCDataSet implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ZCDataSet.class.getName());

    private final DataSet dataSet;
    /**
     * Null when the single-argument constructor is used, and close then leaves the connection to
     * the caller.
     */
    private Connection conn;

    ZCDataSet(Connection conn, final DataSet dataSet) {
        this.dataSet = dataSet;
        this.conn = conn;
    }

    ZCDataSet(final DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public boolean next() throws SQLException {
        return this.dataSet.next();
    }

    public Object getValue(int columnIndex) throws SQLException {
        return this.dataSet.getValue(columnIndex);
    }

    public Object getValue(String columnName) throws SQLException {
        return this.dataSet.getValue(columnName);
    }

    public String getColumnName(int columnIndex) throws SQLException {
        return this.dataSet.getColumnName(columnIndex);
    }

    public int getColumnCount() throws SQLException {
        return this.dataSet.getColumnCount();
    }

    @Override
    public void close() throws ZCLSQLException {
        if (this.dataSet != null) {
            try {
                this.dataSet.close();
            } catch (final RuntimeException | SQLException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing DataSet", e);
                if (this.conn != null) {
                    try {
                        this.conn.close();
                    } catch (RuntimeException | ZCLSQLException ce) {
                        LOGGER.log(Level.SEVERE, "Exception while closing Connection", ce);
                    }
                }
                throw new ZCLSQLException(e);
            }
        }
        // Reached only after the result closed without error or was null.
        if (this.conn != null) {
            try {
                this.conn.close();
            } catch (final RuntimeException | ZCLSQLException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing Connection", e);
                throw new ZCLSQLException(e);
            }
        }
    }
}
