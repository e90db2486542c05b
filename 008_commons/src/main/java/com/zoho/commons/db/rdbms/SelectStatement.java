package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;

/**
 * The SQL is prepared once in the constructor. The query is kept so it can be passed together with
 * the prepared statement on every execution.
 */
public class SelectStatement extends Statement {

    private final SelectQuery query;

    /**
     * Constructs a SelectStatement object for the given SelectQuery, using the given SelectQueryOptions.
     *
     * @param selectQuery
     *            The SelectQuery for which the SelectStatement has to be created
     * 
     * @param queryOptions
     *            Options to be used in the SelectStatement. Can use Builder method to provide this parameter. This parameter also provides access to the DataSource used for this SelectStatement
     *
     * @throws ZCLSQLException
     *             ZCLSQLException - If the database access fails.
     */
    SelectStatement(SelectQuery selectQuery, SelectQueryOptions queryOptions, DBAccessAPI dbAccessAPI) throws ZCLSQLException {
        super(queryOptions.getDataSource(), dbAccessAPI);
        try {
            this.query = selectQuery;
            ps = conn.prepareStatement(QueryConstructor.getInstance().getSelectSql(selectQuery, queryOptions));
        } catch (SQLException | QueryConstructionException | MetaDataException | RuntimeException ex) {
            // On any failure, the connection opened by the super constructor is closed before the
            // exception is converted.
            close();
            throw handleException(ex);
        }
    }

    /**
     * Executes the SELECT query and returns the queried result as a ZCDataSet object. 
     *
     * @throws ZCLSQLException
     *             If there is an error while executing the query
     */
    public ZCDataSet executeQuery() throws ZCLSQLException {
        try {
            // Each call runs the same prepared statement. Per JDBC, parameters set through
            // setValue stay bound between calls until they are changed.
            return new ZCDataSet(QueryConstructor.REL_API.executeQuery(ps, query));
        } catch (SQLException ex) {
            throw handleException(ex);
        }
    }

}
