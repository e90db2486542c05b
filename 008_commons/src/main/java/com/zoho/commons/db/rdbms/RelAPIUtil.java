/*
 * Runs an already-built query on a given connection through REL_API, choosing between two paths by
 * a ZCL property read once when the class loads.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.zoho.commons.db.rdbms.enums.DBType;
import com.zoho.commons.db.rdbms.util.datatypeutil.DataTypeUtil;
import com.zoho.commons.util.PropertiesUtil;

import java.sql.SQLException;

class RelAPIUtil {

    static final boolean SET_FUNCTION_COLUMN_DATA_TYPE = PropertiesUtil.ZCLProperties.getBoolean("setFunctionColumnDataType");

    static DataSet execute(java.sql.Connection conn, Query query, String sql, DBAccessAPI dbAccessAPI) throws SQLException {
        // With the property on, the query is typed by DataTypeUtil first and no session setting is
        // changed.
        if (SET_FUNCTION_COLUMN_DATA_TYPE) {
            // In this branch the select or union query is typed, and no session setting is touched.
            if (query instanceof UnionQuery) {
                DataTypeUtil.setDataType((UnionQuery) query);
            } else {
                DataTypeUtil.setDataType((SelectQuery) query);
            }
            return QueryConstructor.REL_API.executeQuery(query, conn, sql);
        } else {
            // The search depth is lowered only for MySQL, the creator module and a select query
            // with more than 10 joins; 11 joins qualify, 10 do not.
            boolean setOptimalSearchDepth = isMysqlDBType() && dbAccessAPI != null && dbAccessAPI.getModuleName().equals("creator") && query instanceof SelectQuery && ((SelectQuery) query).getJoins().size() > 10;
            if (setOptimalSearchDepth) {
                QueryConstructor.REL_API.execute(conn, "set session optimizer_search_depth=0");
            }
            DataSet rs = QueryConstructor.REL_API.executeQuery(query, conn, sql);
            // The same flag restores the session value to 62 after the query, because a session
            // setting stays on the connection for later queries.
            if (setOptimalSearchDepth) {
                QueryConstructor.REL_API.execute(conn, "set session optimizer_search_depth=62");
            }
            return rs;
        }
    }

    /**
     * Any exception while reading the DB type is treated as MySQL, so the method returns true.
     */
    static boolean isMysqlDBType() {
        try {
            return PropertiesUtil.DB_TYPE.equals(DBType.MYSQL);
        } catch (Exception ign) {
            return true;
        }
    }

}
