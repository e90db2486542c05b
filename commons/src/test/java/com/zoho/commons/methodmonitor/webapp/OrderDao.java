/*
 * Runs six statements against PostgreSQL through TxMgr and the statement wrappers. It creates
 * mm_orders if absent, then inserts and reads back row 7 in one transaction, then counts row 7
 * twice in a second transaction, then deletes it. It returns the count as text. Connection
 * settings come from the db.url, db.user and db.password system properties, with local defaults.
 */
package com.zoho.commons.methodmonitor.webapp;

import com.zoho.cp.TxMgr;
import com.zoho.cp.instrument.WrappedPreparedStatement;
import com.zoho.cp.instrument.WrappedStatement;

import java.sql.Connection;
import java.sql.ResultSet;

import org.postgresql.ds.PGSimpleDataSource;

/** Application data access through the connection pool's transaction manager and statement wrappers. */
public class OrderDao {

    /**
     * Built once when the class loads and shared by every run call.
     */
    private static final TxMgr TX_MGR;

    static {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/zcl"));
        dataSource.setUser(System.getProperty("db.user", "zcl"));
        dataSource.setPassword(System.getProperty("db.password", "zcl"));
        TX_MGR = new TxMgr(dataSource);
    }

    public String run() throws Exception {
        try (Connection connection = TX_MGR.getConnection();
             WrappedStatement statement = new WrappedStatement(connection.createStatement())) {
            // Runs outside any begin/commit, on a connection that try-with-resources closes right
            // away.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mm_orders (id INT, item VARCHAR(40))");
        }
        // The INSERT and the SELECT that checks it run in one transaction, committed after the try
        // block closes both statements.
        TX_MGR.begin();
        try (WrappedPreparedStatement insert = new WrappedPreparedStatement(TX_MGR.getConnection(), "INSERT INTO mm_orders (id, item) VALUES (?, ?)");
             WrappedStatement statement = new WrappedStatement(TX_MGR.getConnection().createStatement())) {
            insert.setObject(1, 7);
            insert.setObject(2, "café crème");
            insert.executeUpdate();
            statement.executeQuery("SELECT item FROM mm_orders WHERE item = 'café crème'").close();
        }
        TX_MGR.commit();
        String count;
        TX_MGR.begin();
        try (WrappedStatement statement = new WrappedStatement(TX_MGR.getConnection().createStatement())) {
            // This first count is closed unread and the same query runs again below to be read.
            // That makes it two of the six counted calls.
            statement.executeQuery("SELECT count(*) FROM mm_orders WHERE id = 7").close();
            try (ResultSet rs = statement.executeQuery("SELECT count(*) FROM mm_orders WHERE id = 7")) {
                rs.next();
                // The count column read as text, for example "1" when no earlier row 7 was left in
                // the table.
                count = rs.getString(1);
            }
        }
        TX_MGR.commit();
        try (Connection connection = TX_MGR.getConnection();
             WrappedStatement statement = new WrappedStatement(connection.createStatement())) {
            statement.executeUpdate("DELETE FROM mm_orders WHERE id = 7");
        }
        // the query texts reach QueryConsumer on the queue's own thread; the request ends after it
        Thread.sleep(500);
        return count;
    }
}
