/*
 * Prepares one DELETE, built either from a table and criteria or from a DeleteQuery, on the conn
 * inherited from WriteStatement, whose constructor gets the batch limit from the options and the
 * owning DBAccessAPI. If building or preparing the SQL fails, the constructor calls close() before
 * rethrowing, because a failed constructor gives the caller no reference to close. Checked errors
 * become ZCLSQLException.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;

public class DeleteStatement extends WriteStatement {
    DeleteStatement(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(writeQueryOptions.getBatchLimit(), dbAccessInstance);
        try {
            ps = conn.prepareStatement(QueryConstructionUtil.getDeleteSql(tableName, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException ex) {
            close();
            throw new ZCLSQLException(ex);
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }

    DeleteStatement(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(writeQueryOptions.getBatchLimit(), dbAccessInstance);
        try {
            ps = conn.prepareStatement(QueryConstructionUtil.getDeleteSql(delQuery, writeQueryOptions));
        } catch (SQLException | QueryConstructionException ex) {
            close();
            throw new ZCLSQLException(ex);
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }
}
