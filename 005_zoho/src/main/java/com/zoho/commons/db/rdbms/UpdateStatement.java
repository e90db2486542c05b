/*
 * Prepared UPDATE statements, built either from a table name with a value map and criteria or from
 * an UpdateQuery. The UpdateQuery path may turn Series values into SQL-side increments through
 * QueryConstructionUtil. Because those values are written into the SQL text, they can never be
 * bound as parameters, and setValue refuses them.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.db.rdbms.util.ColumnDataType;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;

public class UpdateStatement extends WriteStatement {

  /**
   * The map-based path calls the getUpdateSql overload that does no Series rewriting, so this path
   * gets no Series handling.
   */
  UpdateStatement(String tableName, LinkedHashMap<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
    super(writeQueryOptions.getBatchLimit(), dbAccessInstance);

    try {
      ps = conn.prepareStatement(QueryConstructionUtil.getUpdateSql(tableName, updateValues, criteria, writeQueryOptions));
    } catch (SQLException | QueryConstructionException ex) {
      close();
      throw new ZCLSQLException(ex);
    } catch (RuntimeException ex) {
      close();
      throw ex;
    }
  }

  /**
   * Series values in the query's update columns are built into the SQL here.
   */
  UpdateStatement(UpdateQuery query, WriteQueryOptions queryOptions, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
    super(queryOptions.getBatchLimit(), dbAccessInstance);

    try {
      ps = conn.prepareStatement(QueryConstructionUtil.getUpdateSql(query, queryOptions));
    } catch (SQLException | QueryConstructionException ex) {
      close();
      throw new ZCLSQLException(ex);
    } catch (RuntimeException ex) {
      close();
      throw ex;
    }
  }

  @Override
  public void setValue(int index, ColumnDataType columnDataType, Object value) throws ZCLSQLException {
    // This raises IllegalArgumentException instead of ZCLSQLException. Other values are bound
    // through Statement.setValue.
    if (value instanceof Series) {
      throw new IllegalArgumentException("Series dataType not supported for setting values in prepared statement!!!");
    } else {
      super.setValue(index, columnDataType, value);
    }
  }

}
