/*
 * Provokes three failures on DBAccessAPI reads and checks that each one surfaces as its
 * ZCLSQLException subclass. setUp sets the pool and url properties after DBTestSupport.setUp.
 * failureOf returns the exception and fails the test if the read succeeds. Each test needs a free
 * connection of its own except the one that deliberately holds it.
 */
package com.zoho.commons.exception.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.DBTestSupport;
import com.zoho.commons.db.rdbms.ZCDataSet;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.transaction.TransactionManager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * On PostgreSQL: driver and pool failures of DBAccessAPI reads come out as the matching
 * ZCLSQLException subclass (statement timeout, pool exhausted, transaction timed out; a batch
 * failure is in PreparedStatementsTest). Statement timeout 500 ms and a one-connection pool are
 * set through the persistence settings.
 */
public class ZCLSQLExceptionTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
        // The option is URL-encoded and appended with "?", so the url must not already carry a
        // query string.
        System.setProperty("db.url", System.getProperty("db.url") + "?options=-c%20statement_timeout%3D500");
        System.setProperty("db.maxConnections", "1");
        // A second read waits at most 200 ms for the single connection.
        System.setProperty("db.blockingTimeoutMillis", "200");
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_ERR", "CREATE TABLE DBT_ERR (ID INT)", "INSERT INTO DBT_ERR VALUES (1)");
    }

    private static SelectQuery select(Column column) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_ERR"));
        query.addSelectColumn(column);
        return query;
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so return null only satisfies
     * the compiler.
     */
    private static ZCLSQLException failureOf(SelectQuery query) {
        try (ZCDataSet ds = DBAccessAPI.getNoModuleInstance().getDataSet(query)) {
            fail("query ran");
            return null;
        } catch (ZCLSQLException e) {
            return e;
        }
    }

    @Test
    public void slowStatementIsAQueryTimeout() {
        // pg_sleep(2) runs about 2 s, well past the 500 ms statement timeout.
        ZCLSQLException e = failureOf(select(new Function("pg_sleep", 2)));
        assertTrue(String.valueOf(e), e instanceof QueryTimeoutException);
    }

    @Test
    public void noFreeConnectionIsConnectionExhausted() throws Exception {
        // held keeps the pool's only connection open while the inner read waits for one.
        try (ZCDataSet held = DBAccessAPI.getNoModuleInstance().getDataSet(select(Column.getColumn("DBT_ERR", "ID")))) {
            ZCLSQLException e = failureOf(select(Column.getColumn("DBT_ERR", "ID")));
            assertTrue(String.valueOf(e), e instanceof DBConnectionExhaustedException);
        }
    }

    @Test
    public void readInATimedOutTransactionIsATxnTimeout() throws Exception {
        TransactionManager tm = DataAccess.getTransactionManager();
        // A 1 s timeout followed by a 1.1 s sleep makes sure the transaction has expired before
        // the read.
        tm.setTransactionTimeout(1);
        tm.begin();
        try {
            Thread.sleep(1100);
            ZCLSQLException e = failureOf(select(Column.getColumn("DBT_ERR", "ID")));
            assertTrue(String.valueOf(e), e instanceof TxnTimeoutException);
        } finally {
            // Rollback ends the transaction so the thread is not left in it, and a timeout of 0
            // restores the manager's default.
            tm.rollback();
            tm.setTransactionTimeout(0);
        }
    }
}
