// Stand-in for the host's distributed (time-series) database client: a second database on the same
// server (settings distdb.url, distdb.user, distdb.password, distdb.type = postgres|mysql).
package com.zoho.distdb;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class DistDBDataAccess {
    private DistDBDataAccess() {
    }

    private static String url() throws Exception {
        String url = Configuration.getString("distdb.url");
        if (url == null) {
            throw new Exception("Given DataSource name: distdb is not configured");
        }
        return url;
    }

    public static Connection getConnection() throws Exception {
        Connection conn = DriverManager.getConnection(url(), Configuration.getString("distdb.user"), Configuration.getString("distdb.password"));
        conn.setAutoCommit(true);
        return conn;
    }

    public static DBAdapter getDBAdapter() {
        String type = Configuration.getString("distdb.type");
        String url = Configuration.getString("distdb.url");
        if (type == null) {
            type = url != null && url.startsWith("jdbc:postgresql:") ? "postgres" : "mysql";
        }
        return new DBAdapter(type, "postgres".equals(type) ? new SASPGSQLGenerator() : new SASMysqlSQLGenerator());
    }

    public static String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        return getDBAdapter().getSQLGenerator().getSQLForSelect(query);
    }

    public static DataSet executeAndGetDS(Statement statement, SelectQuery query) throws Exception {
        List<Column> columns = new ArrayList<>(query.getSelectColumns());
        return new DataSet(statement.executeQuery(getSelectSQL(query)), query, columns, statement);
    }
}
