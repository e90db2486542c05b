/*
 * Prepares an UPDATE on the master connection that WriteStatement sets up. The SQL comes either
 * from a table name, an ordered value map and criteria, or from an UpdateQuery. If building or
 * preparing the SQL fails, the statement is closed first and the error is rethrown through
 * handleException.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.MetaDataException;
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

public class UpdateStatement extends WriteStatement {

    UpdateStatement(String tableName, LinkedHashMap<Column, Object> values, Criteria criteria, WriteQueryOptions options, DBAccessAPI dbApi) throws ZCLSQLException {
        super(options.getBatchLimit(),dbApi);
        try {
            ps = conn.prepareStatement(QueryConstructor.getInstance().getUpdateSql(tableName, values, criteria, options));
        }
        catch(SQLException | QueryConstructionException | RuntimeException ex) {
            close();
            throw handleException(ex);
        }
    }

    UpdateStatement(UpdateQuery query, WriteQueryOptions options, DBAccessAPI dbApi) throws ZCLSQLException {
        super(options.getBatchLimit(),dbApi);
        try {
            // This overload also passes the open connection to the query constructor along with
            // the UpdateQuery.
            ps = conn.prepareStatement(QueryConstructor.getInstance().getUpdateSql(conn, query, options));
        }
        catch(SQLException | QueryConstructionException | MetaDataException | RuntimeException ex) {
            close();
            throw handleException(ex);
        }
    }

    @Override
    public void setValue(int index, ColumnDataType dataType, Object value) throws ZCLSQLException {
        if( value instanceof Series ) {
            throw new IllegalArgumentException("Series dataType not supported for setting values in prepared statement!!!");
        }
        super.setValue(index, dataType, value);
    }
}
