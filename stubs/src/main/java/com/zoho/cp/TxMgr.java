/*
 * Stand-in for the host connection pool's transaction manager (com.zoho.cp.TxMgr): one
 * thread-bound JDBC transaction at a time (a connection from the DataSource with auto-commit off),
 * which suspend takes off the thread and resume puts back.
 */
package com.zoho.cp;

import com.zoho.cp.instrument.WrappedTxn;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class TxMgr {
    private final DataSource dataSource;
    private final ThreadLocal<WrappedTxn> current = new ThreadLocal<>();

    public TxMgr(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void begin() throws SystemException {
        if (current.get() != null) {
            throw new SystemException("transaction already active");
        }
        try {
            Connection connection = dataSource.getConnection();
            connection.setAutoCommit(false);
            current.set(new WrappedTxn(connection));
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    public void commit() throws SystemException {
        end(true);
    }

    public void rollback() throws SystemException {
        end(false);
    }

    private void end(boolean commit) throws SystemException {
        WrappedTxn txn = current.get();
        if (txn == null) {
            throw new SystemException("no transaction");
        }
        current.remove();
        if (commit) {
            txn.commit();
        } else {
            txn.rollback();
        }
    }

    public Transaction suspend() {
        WrappedTxn txn = current.get();
        current.remove();
        return txn;
    }

    public void resume(Transaction transaction) throws SystemException {
        if (current.get() != null) {
            throw new SystemException("transaction already active");
        }
        current.set((WrappedTxn) transaction);
    }

    public Transaction getTransaction() throws SystemException {
        return current.get();
    }

    /**
     * The connection of the thread's transaction (closed when it ends), or else a new auto-commit
     * connection that the caller closes.
     */
    public Connection getConnection() throws SQLException {
        WrappedTxn txn = current.get();
        return txn != null ? txn.getConnection() : dataSource.getConnection();
    }
}
