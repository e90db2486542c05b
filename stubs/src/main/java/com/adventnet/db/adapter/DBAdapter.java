// Stand-in for the host persistence layer's database adapter: the dialect name ("mysql" or
// "postgres") and its SQL generator.
package com.adventnet.db.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBAdapter {
    private final String dbType;
    private final SQLGenerator sqlGenerator;

    public DBAdapter(String dbType, SQLGenerator sqlGenerator) {
        this.dbType = dbType;
        this.sqlGenerator = sqlGenerator;
    }

    public String getDBType() {
        return dbType;
    }

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException {
        ResultSet rs = statement.executeQuery(sql);
        return new ResultSetAdapter(rs);
    }
}
