package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prepares an upsert statement once in the constructor, using the connection and batch limit set
 * up by WriteStatement.
 */
public class UpsertStatement extends WriteStatement {

    /**
     * Constructs an UpsertStatement object for the UPSERT query parameters provided.
     *
     * @param queryOptions
     *            Options to be used in the WriteStatement. Can use Builder method to provide this parameter. This parameter also provides access to the DataSource used for this WriteStatement
     * 
     * @throws ZCLSQLException
     *             ZCLSQLException - If the database access fails
     */
    UpsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(queryOptions.getBatchLimit(), dbAccessInstance);
        try {
            // Insert values come in a LinkedHashMap, which fixes their column order. Update values
            // can be any Map, whose order is not fixed here.
            ps = conn.prepareStatement(QueryConstructor.getInstance().getUpsertSql(tableName, insertValues, updateValues, queryOptions));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            // Closes the connection already taken before the exception is converted.
            close();
            throw handleException(ex);
        }
    }

}
