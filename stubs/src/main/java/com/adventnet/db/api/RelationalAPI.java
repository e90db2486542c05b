// Stand-in for the host persistence layer's RelationalAPI: hands out autocommit JDBC connections to
// PostgreSQL or MariaDB/MySQL (settings db.url, db.user, db.password, db.type = postgres|mysql,
// read through com.zoho.conf.Configuration), renders query objects through the dialect's
// SQLGenerator and runs statements.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelationalAPI {
    /** Error code of the SQLException raised when a statement hits its time limit. */
    public static final int QUERY_TIMEOUT_ERROR_CODE = -9999;

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private volatile DBAdapter dbAdapter;

    protected RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    static String setting(String key, String def) {
        String value = Configuration.getString(key);
        return value == null ? def : value;
    }

    public DBAdapter getDBAdapter() throws SQLException {
        DBAdapter adapter = dbAdapter;
        if (adapter == null) {
            String type = setting("db.type", null);
            if (type == null) {
                String url = setting("db.url", null);
                if (url == null) {
                    throw new SQLException("Database is not configured (db.type / db.url)");
                }
                type = url.startsWith("jdbc:postgresql:") ? "postgres" : "mysql";
            }
            adapter = new DBAdapter(type, "postgres".equals(type) ? new SASPGSQLGenerator() : new SASMysqlSQLGenerator());
            dbAdapter = adapter;
        }
        return adapter;
    }

    public Connection getConnection() throws SQLException {
        String url = setting("db.url", null);
        if (url == null) {
            throw new SQLException("Database is not configured (db.url)");
        }
        Connection conn = DriverManager.getConnection(url, setting("db.user", null), setting("db.password", null));
        conn.setAutoCommit(true);
        return conn;
    }

    // ---- SQL generation ----

    /** Returns the query to render; "*" columns are rendered as is. */
    public Query getModifiedQuery(Query query) throws QueryConstructionException {
        return query;
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        return generator().getSQLForSelect(query);
    }

    public String getInsertSQL(String tableName, Map values) throws QueryConstructionException {
        return generator().getSQLForInsert(tableName, values);
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        return generator().getSQLForUpdate(query);
    }

    public String getUpdateSQL(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        return generator().getSQLForUpdate(tableName, values, criteria);
    }

    public String getDeleteSQL(DeleteQuery query) throws QueryConstructionException {
        return generator().getSQLForDelete(query);
    }

    public String getDeleteSQL(String tableName, Criteria criteria) throws QueryConstructionException {
        return generator().getSQLForDelete(tableName, criteria);
    }

    private com.adventnet.db.adapter.SQLGenerator generator() throws QueryConstructionException {
        try {
            return getDBAdapter().getSQLGenerator();
        } catch (SQLException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
    }

    // ---- execution ----

    public DataSet executeQuery(String sql, Connection conn) throws SQLException, QueryConstructionException {
        return executeQuery((Query) null, conn, sql);
    }

    public DataSet executeQuery(Query query, Connection conn, String sql) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            return new DataSet(rs, query, selectColumns(query), stmt);
        } catch (SQLException e) {
            stmt.close();
            throw translate(e);
        }
    }

    public DataSet executeQuery(PreparedStatement ps, SelectQuery query) throws SQLException {
        try {
            return new DataSet(ps.executeQuery(), query, selectColumns(query), null);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public void execute(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException {
        try {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public int[] executeBatch(PreparedStatement ps) throws SQLException {
        try {
            return ps.executeBatch();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public void setValue(PreparedStatement ps, int index, int sqlType, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlType);
        } else {
            ps.setObject(index, value, sqlType);
        }
    }

    private static List<Column> selectColumns(Query query) {
        return query instanceof SelectQuery ? new ArrayList<>(((SelectQuery) query).getSelectColumns()) : null;
    }

    /** Maps driver statement timeouts (MySQL 3024, MariaDB 1969, PG 57014) to the host's timeout error. */
    static SQLException translate(SQLException e) {
        if (e.getErrorCode() == 3024 || e.getErrorCode() == 1969 || "57014".equals(e.getSQLState())) {
            return new SQLException("Query execution was interrupted, maximum statement execution time exceeded", e.getSQLState(),
                    QUERY_TIMEOUT_ERROR_CODE, e);
        }
        return e;
    }
}
