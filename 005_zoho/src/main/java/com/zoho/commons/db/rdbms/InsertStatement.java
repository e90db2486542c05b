/*
 * Prepares an INSERT from an ordered column-to-value map on the inherited conn, after
 * WriteStatement takes the batch limit from the options. If preparation fails it calls close()
 * before rethrowing, since the caller gets nothing to close; checked errors become ZCLSQLException
 * and unchecked ones pass through.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;

public class InsertStatement extends WriteStatement {
    InsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, WriteQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(queryOptions.getBatchLimit(), dbAccessInstance);
        try {
            ps = conn.prepareStatement(QueryConstructionUtil.getInsertSql(tableName, insertValues, queryOptions));
        } catch (SQLException | QueryConstructionException ex) {
            close();
            throw new ZCLSQLException(ex);
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }
}
