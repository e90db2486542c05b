/*
 * Prepares one upsert statement on the write connection, built from the ordered insert values, the
 * update values and the options, with the options' batch limit passed to the superclass. If
 * building or preparing the SQL fails, the statement is closed before the exception propagates, so
 * the connection and any changed session mode are released.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpsertStatement extends WriteStatement {

    UpsertStatement(final String tableName, final LinkedHashMap<Column, Object> insertValues, final Map<Column, Object> updateValues, final WriteQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(queryOptions.getBatchLimit(), dbAccessInstance);
        try {
            this.ps = this.conn.prepareStatement(QueryConstructionUtil.getUpsertSql(tableName, insertValues, updateValues, queryOptions));
        } catch (SQLException | QueryConstructionException ex) {
            this.close();
            throw new ZCLSQLException(ex);
        } catch (RuntimeException ex) {
            this.close();
            throw ex;
        }
    }
}
