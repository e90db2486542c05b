/*
 * Runs an already-built select on a caller's connection and returns a DataSet, in one of two ways
 * chosen by a property read once at class load. With the property set, it fills in column data
 * types for function and operation columns from the result set's metadata. Otherwise it runs
 * through RelationalAPI, adjusting the MySQL optimizer search depth around large joins for one
 * module and turning a specific timeout error into QueryTimeoutException.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.commons.exception.QueryTimeoutException;
import com.zoho.commons.exception.ZCLSQLException;
import com.zoho.commons.util.PropertiesUtil;

import java.sql.SQLException;
import java.util.List;

class RelAPIUtil {

  static final boolean SET_FUNCTION_COLUMN_DATA_TYPE = PropertiesUtil.ZCLProperties.getBoolean("setFunctionColumnDataType");

  static DataSet execute(java.sql.Connection conn, Query query, String sql, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
    if (SET_FUNCTION_COLUMN_DATA_TYPE) {
      try {
        QueryConstructionUtil.REL_API.setDataType(query);
      } catch (QueryConstructionException exception) {
        throw new ZCLSQLException(exception);
      }
      try {
        java.sql.Statement stmt = conn.createStatement();
        // Rows are fetched 200 at a time. The statement is handed to the DataSet rather than
        // closed here.
        stmt.setFetchSize(200);
        ResultSetAdapter rs = QueryConstructionUtil.REL_API.getDBAdapter().executeQuery(stmt, sql);
        int columnIndex = 1;
        // The query must be a SelectQuery, and the result columns must come in select-column
        // order, because column types are matched by 1-based position.
        for (Column column : ((SelectQuery) query).getSelectColumns()) {
          if ((column.getFunction() != 0) || (column instanceof Function) || (column instanceof Operation)) {
            column.setType(rs.getColumnType(columnIndex));
          }
          columnIndex = columnIndex + 1;
        }
        List columns;
        try {
          columns = RelationalAPI.getSelectColumns(query);
        } catch (QueryConstructionException exception) {
          throw new SQLException(exception.getMessage());
        }
        return new DataSet(rs, query, columns, stmt);
      } catch (SQLException ex) {
        throw new ZCLSQLException(ex);
      }
    } else {
      try {
        // Applies only for the module named "CPA" when the select has more than 10 joins. A null
        // dbAccessInstance skips it.
        boolean setOptimalSearchDepth = (dbAccessInstance != null) && (dbAccessInstance.getModuleName().equals("CPA")) && ((SelectQuery) query).getJoins().size() > 10;
        if (setOptimalSearchDepth) {
          QueryConstructionUtil.REL_API.execute(conn, "set session optimizer_search_depth=0");
        }
        DataSet dataSet = QueryConstructionUtil.REL_API.executeQuery(query, conn, sql);
        if (setOptimalSearchDepth) {
          // The session value is set back to 62 after the query, since the setting stays on the
          // pooled connection's session.
          QueryConstructionUtil.REL_API.execute(conn, "set session optimizer_search_depth=62");
        }
        return dataSet;
      } catch (SQLException ex) {
        // Only error code -9999 whose message contains this exact text becomes
        // QueryTimeoutException; any other SQLException is wrapped in ZCLSQLException.
        if ((ex.getErrorCode() == -9999) && (ex.getMessage().contains("maximum statement execution time exceeded"))) {
          throw new QueryTimeoutException(ex);
        } else {
          throw new ZCLSQLException(ex);
        }
      }
    }
  }
}
