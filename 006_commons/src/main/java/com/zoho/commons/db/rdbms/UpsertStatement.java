/*
 * Prepares an insert-or-update statement on the master connection from ordered insert values and
 * an optional update map, with the SQL taken from getUpsertSql. A failure while building or
 * preparing the statement closes it and is rethrown through handleException.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpsertStatement extends WriteStatement {

    UpsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions options, DBAccessAPI dbAccessAPI) throws ZCLSQLException {
        // The options' batch limit controls automatic flushing in WriteStatement.addBatch.
        super(options.getBatchLimit(),dbAccessAPI);
        try {
            ps = conn.prepareStatement(QueryConstructor.getInstance().getUpsertSql(tableName, insertValues, updateValues, options));
        }
        catch(SQLException | QueryConstructionException | RuntimeException | MetaDataException ex) {
            close();
            throw handleException(ex);
        }
    }
}
