/*
 * Prepares a reusable delete statement, either from a table name and criteria or from a
 * DeleteQuery. The WriteStatement superclass receives the batch limit and module instance and
 * supplies the connection that each constructor then prepares the SQL on.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;

public class DeleteStatement extends WriteStatement {

    DeleteStatement(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(writeQueryOptions.getBatchLimit(), dbAccessInstance);

        try {
            ps = conn.prepareStatement(QueryConstructor.getInstance().getDeleteSql(tableName, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            // The connection from super is already open when preparation fails, so close() runs
            // before the exception is converted and rethrown.
            close();
            throw handleException(ex);
        }
    }

    DeleteStatement(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(writeQueryOptions.getBatchLimit(), dbAccessInstance);

        try {
            ps = conn.prepareStatement(QueryConstructor.getInstance().getDeleteSql(delQuery, writeQueryOptions));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            close();
            throw handleException(ex);
        }
    }
}
