package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * The prepared statement is built in the constructor, after WriteStatement has obtained the
 * connection with the given batch limit.
 */
public class UpdateStatement extends WriteStatement {

    /**
     * Constructs an UpdateStatement object for the UPDATE query parameters provided.
     *
     * @param tableName
     *            The table in which the row(s) have to be updated
     * @param updateValues
     *            The column vs value map to be updated
     * @param criteria
     *            The {@link Criteria} based on which the rows have to be updated
     * @param writeQueryOptions
     *            Options to be used in the WriteStatement. Can use Builder method to provide this parameter. This parameter also provides access to the DataSource used for this WriteStatement
     * 
     * @throws ZCLSQLException
     *             ZCLSQLException - If the database access fails
     */
    UpdateStatement(String tableName, LinkedHashMap<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(writeQueryOptions.getBatchLimit(), dbAccessInstance);
        try {
            // A LinkedHashMap is required, which gives the update columns a fixed insertion order
            // when the SQL is built.
            ps = conn.prepareStatement(QueryConstructor.getInstance().getUpdateSql(tableName, updateValues, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            // Releases the connection taken by the super constructor before the exception is
            // converted.
            close();
            throw handleException(ex);
        }
    }

    /**
     * Constructs an UpdateStatement object for the given UpdateQuery, using the given WriteQueryOptions.
     *
     * @param query
     *            The UpdateQuery for which the UpdateStatement has to be contructed
     * @param queryOptions
     *            Options to be used in the WriteStatement. Can use Builder method to provide this parameter. This parameter also provides access to the DataSource used for this WriteStatement
     * 
     * @throws ZCLSQLException
     *             ZCLSQLException - If the database access fails
     */
    UpdateStatement(UpdateQuery query, WriteQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(queryOptions.getBatchLimit(), dbAccessInstance);
        try {
            // In the query-based form, Series values in the update columns are handled while the
            // SQL is built, not through setValue.
            ps = conn.prepareStatement(QueryConstructor.getInstance().getUpdateSql(query, queryOptions));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            close();
            throw handleException(ex);
        }
    }

    /**
     * Sets the designated parameter to the given value, using the SQL type of the given data type. Series values are not supported.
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
     * @throws ZCLSQLException If the given value cannot be set with the given data type
     */
    @Override
    public void setValue(int index, ColumnDataType columnDataType, Object value) throws ZCLSQLException {
        // Series values are rejected with IllegalArgumentException before reaching JDBC. The int
        // sqlType overload is not overridden and performs no such check.
        if (value instanceof Series) {
            throw new IllegalArgumentException("Series dataType not supported for setting values in prepared statement!!!");
        }
        super.setValue(index, columnDataType, value);
    }

}
