/*
 * Prepares an insert statement on the connection set up by the WriteStatement superclass, using
 * the column-to-value map order for the generated SQL.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;

public class InsertStatement extends WriteStatement {

    InsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, WriteQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(queryOptions.getBatchLimit(), dbAccessInstance);

        try {
            ps = conn.prepareStatement(QueryConstructor.getInstance().getInsertSql(tableName, insertValues, queryOptions));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            // Releases what super opened when SQL building or preparation fails, including on
            // runtime exceptions.
            close();

            throw handleException(ex);
        }
    }
}
