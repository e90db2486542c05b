/*
 * Prepares a select on a connection taken from the options' data source and runs it into a
 * ZCDataSet. The SQL comes from QueryConstructionUtil.getSelectSql, and the original SelectQuery
 * is kept because execution needs both it and the prepared statement.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;

public class SelectStatement extends Statement {

  private final SelectQuery query;

  SelectStatement(SelectQuery selectQuery, SelectQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
    super(queryOptions.getDataSource(), dbAccessInstance);

    try {
      query = selectQuery;
      ps = conn.prepareStatement(QueryConstructionUtil.getSelectSql(selectQuery, queryOptions));
    } catch (SQLException | QueryConstructionException ex) {
      close();
      throw new ZCLSQLException(ex);
    } catch (RuntimeException ex) {
      close();
      throw ex;
    }
  }

  public ZCDataSet executeQuery() throws ZCLSQLException {
    try {
      return new ZCDataSet(QueryConstructionUtil.REL_API.executeQuery(ps, query));
    } catch (SQLException e) {
      throw new ZCLSQLException(e);
    }
  }
}
