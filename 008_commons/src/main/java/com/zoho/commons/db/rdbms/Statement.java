package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns one connection and one prepared statement. Subclasses assign ps after this constructor, and
 * close() releases ps first, then the connection.
 */
public class Statement implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(Statement.class.getName());

    protected Connection conn;
    protected PreparedStatement ps;
    protected DBAccessAPI dbAccessInstance;

    protected Statement(DataSource dataSource, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        try {
            this.conn = Connection.getConnection(dataSource, dbAccessInstance);
            this.dbAccessInstance = dbAccessInstance;
        } catch (SQLException | RuntimeException ex) {
            // Here ps is always null, so only a partly obtained connection can need closing.
            close();
            throw handleException(ex);
        }
    }

    /**
     * Sets the designated parameter to the given value, using the SQL type of the given data type.
     *
     * @param index
     *           The position of the parameter starting from 1
     *
     * @param columnDataType
     *            Data type with which the given value has to be set inside the statement
     *
     * @param value
     *            Value inside the statement to be set at the given index
     * 
     * @throws ZCLSQLException
     *             If the given value cannot be set with the given data type
     */
    public void setValue(int index, ColumnDataType columnDataType, Object value) throws ZCLSQLException {
        try {
            // The data type is passed by its enum name to MetaDataUtil to get the SQL type code
            // used for binding.
            QueryConstructor.REL_API.setValue(ps, index, MetaDataUtil.getJavaSQLType(columnDataType.name()), value);
        } catch (SQLException ex) {
            throw handleException(ex);
        }
    }

    /**
     * Sets the designated parameter to the given value, using the given SQL type.
     *
     * @param index
     *           The position of the parameter starting from 1
     *
     * @param sqlType
     *            sqlType with which the given value has to be set inside the statement
     *
     * @param value
     *            Value inside the statement to be set at the given index
     * 
     * @throws SQLException
     *             If the given value cannot be set with the given SQL type
     */
    @Deprecated
    public void setValue(int index, int sqlType, Object value) throws SQLException {
        // Takes a raw SQL type code with no mapping. The SQLException is thrown as is, not
        // converted.
        QueryConstructor.REL_API.setValue(ps, index, sqlType, value);
    }

    protected ZCLSQLException handleException(Throwable e) {
        return ZCLSQLException.getException(e);
    }

    /**
     * Releases the Statement's database and JDBC resources.
     * 
     * @throws ZCLSQLException
     *             ZCLSQLException - If the database access fails
     */
    @Override
    public void close() throws ZCLSQLException {
        // Both resources are attempted even if the first close fails. If both fail, both are
        // logged, but only the connection's exception is rethrown, wrapped in ZCLException.
        Exception ex = null;
        if (ps != null) {
            try {
                ps.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while closing PreparedStatement", e);
                ex = e;
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while closing Connection", e);
                ex = e;
            }
        }
        if (ex != null) {
            throw new ZCLException(ex);
        }
    }

}
