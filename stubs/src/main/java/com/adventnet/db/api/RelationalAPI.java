// Stand-in for the host persistence layer's RelationalAPI: hands out JDBC connections to
// PostgreSQL or MariaDB/MySQL (settings db.url, db.user, db.password, db.type = postgres|mysql,
// read through com.zoho.conf.Configuration), renders query objects through the dialect's
// SQLGenerator and runs statements. Outside a transaction a connection is autocommit; while a JTA
// transaction of DataAccess.getTransactionManager() is on the thread, every call hands out that
// transaction's connection (close() leaves it open; commit/rollback end it). Optional pool limit:
// db.maxConnections (unset/0 = no limit) with db.blockingTimeoutMillis (default 30000), after which
// getConnection fails as the host's pool does ("No ManagedConnections available ...").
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
import com.adventnet.persistence.internal.ThreadTransactionManager;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.zoho.conf.Configuration;

import javax.transaction.Transaction;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RelationalAPI {
    /** Error code of the SQLException raised when a statement hits its time limit. */
    public static final int QUERY_TIMEOUT_ERROR_CODE = -9999;

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private volatile DBAdapter dbAdapter;
    private volatile Semaphore pool;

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

    /** The transaction's connection when a transaction is on the thread, else a new autocommit one. */
    public Connection getConnection() throws SQLException {
        Transaction tx = ThreadTransactionManager.INSTANCE.getTransaction();
        if (tx instanceof ThreadTransactionManager.ThreadTransaction) {
            Connection txConn = ((ThreadTransactionManager.ThreadTransaction) tx).getConnection(this::openConnection);
            return wrap(txConn, () -> { });
        }
        return openConnection();
    }

    /** A new autocommit connection outside any transaction, counted against db.maxConnections. */
    public Connection openConnection() throws SQLException {
        String url = setting("db.url", null);
        if (url == null) {
            throw new SQLException("Database is not configured (db.url)");
        }
        Semaphore permits = pool();
        if (permits != null) {
            long waitMillis = Long.parseLong(setting("db.blockingTimeoutMillis", "30000"));
            try {
                if (!permits.tryAcquire(waitMillis, TimeUnit.MILLISECONDS)) {
                    throw new SQLException("No ManagedConnections available within configured blocking timeout: ( " + waitMillis + " [ms] )");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for a connection", e);
            }
        }
        Connection conn;
        try {
            conn = DriverManager.getConnection(url, setting("db.user", null), setting("db.password", null));
            conn.setAutoCommit(true);
        } catch (SQLException | RuntimeException e) {
            if (permits != null) {
                permits.release();
            }
            throw e;
        }
        if (permits == null) {
            return conn;
        }
        AtomicBoolean released = new AtomicBoolean();
        return wrap(conn, () -> {
            conn.close();
            if (released.compareAndSet(false, true)) {
                permits.release();
            }
        });
    }

    private Semaphore pool() {
        Semaphore permits = pool;
        int max = Integer.parseInt(setting("db.maxConnections", "0"));
        if (permits == null && max > 0) {
            synchronized (this) {
                if (pool == null) {
                    pool = new Semaphore(max, true);
                }
                permits = pool;
            }
        }
        return permits;
    }

    private interface CloseAction {
        void close() throws SQLException;
    }

    /** The connection with close() replaced by the given action. */
    private static Connection wrap(Connection target, CloseAction onClose) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                onClose.close();
                return null;
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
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

    /** On MariaDB an EXPLAIN result is read in MySQL's EXPLAIN shape (see DataSet.asMySQLExplain). */
    public DataSet executeQuery(String sql, Connection conn) throws SQLException, QueryConstructionException {
        DataSet dataSet = executeQuery((Query) null, conn, sql);
        boolean mariaDB = conn.getMetaData().getDatabaseProductVersion().contains("MariaDB");
        return mariaDB && sql.regionMatches(true, 0, "EXPLAIN ", 0, 8) ? dataSet.asMySQLExplain() : dataSet;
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
