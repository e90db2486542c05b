// Stand-in for the host's JTA transaction manager: one transaction per thread, bound to one JDBC
// connection (autocommit off) that RelationalAPI.getConnection hands out while the transaction is
// on the thread; commit/rollback end that connection's transaction and release it. Synchronizations
// are called around commit/rollback; the timeout applies to the next transaction begun on the
// thread, and a timed-out transaction reads as marked for rollback.
package com.adventnet.persistence.internal;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ThreadTransactionManager implements TransactionManager {
    public static final ThreadTransactionManager INSTANCE = new ThreadTransactionManager();

    private final ThreadLocal<ThreadTransaction> current = new ThreadLocal<>();
    private final ThreadLocal<Integer> timeoutSeconds = ThreadLocal.withInitial(() -> 0);

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException("Nested transactions are not supported");
        }
        current.set(new ThreadTransaction(timeoutSeconds.get()));
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        ThreadTransaction tx = require();
        current.remove();
        tx.commit();
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        ThreadTransaction tx = require();
        current.remove();
        tx.rollback();
    }

    @Override
    public int getStatus() {
        ThreadTransaction tx = current.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    @Override
    public Transaction getTransaction() {
        return current.get();
    }

    @Override
    public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException {
        if (current.get() != null) {
            throw new IllegalStateException("A transaction is already associated with the thread");
        }
        if (!(transaction instanceof ThreadTransaction)) {
            throw new InvalidTransactionException("Unknown transaction " + transaction);
        }
        current.set((ThreadTransaction) transaction);
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        require().setRollbackOnly();
    }

    @Override
    public void setTransactionTimeout(int seconds) {
        timeoutSeconds.set(Math.max(0, seconds));
    }

    public int getTransactionTimeout() {
        return timeoutSeconds.get();
    }

    @Override
    public Transaction suspend() {
        ThreadTransaction tx = current.get();
        current.remove();
        return tx;
    }

    private ThreadTransaction require() {
        ThreadTransaction tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction associated with the thread");
        }
        return tx;
    }

    /** Opens the physical connection a transaction binds to. */
    public interface ConnectionOpener {
        Connection open() throws SQLException;
    }

    /** A thread-bound transaction: status, timeout, synchronizations and its JDBC connection. */
    public static class ThreadTransaction implements Transaction {
        private final int timeoutSeconds;
        private final long startMillis = System.currentTimeMillis();
        private final List<Synchronization> synchronizations = new ArrayList<>();
        private int status = Status.STATUS_ACTIVE;
        private Connection connection;

        ThreadTransaction(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        public boolean isTimedOut() {
            return timeoutSeconds > 0 && System.currentTimeMillis() - startMillis > timeoutSeconds * 1000L;
        }

        /** The connection of this transaction, opened (autocommit off) on first use. */
        public synchronized Connection getConnection(ConnectionOpener opener) throws SQLException {
            if (getStatus() != Status.STATUS_ACTIVE) {
                throw new SQLException("cannot getConnection when the Txn Status is " + statusName(getStatus())
                        + ". Increase the transaction timeout.");
            }
            if (connection == null) {
                Connection conn = opener.open();
                conn.setAutoCommit(false);
                connection = conn;
            }
            return connection;
        }

        private static String statusName(int status) {
            return status == Status.STATUS_MARKED_ROLLBACK ? "STATUS_MARKED_ROLLBACK" : "STATUS_" + status;
        }

        @Override
        public void commit() throws RollbackException, SecurityException, IllegalStateException, SystemException {
            if (getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                rollback();
                throw new RollbackException("Transaction was marked for rollback or timed out");
            }
            synchronizations.forEach(Synchronization::beforeCompletion);
            try {
                if (connection != null) {
                    connection.commit();
                }
            } catch (SQLException e) {
                rollback();
                RollbackException re = new RollbackException("Commit failed: " + e.getMessage());
                re.initCause(e);
                throw re;
            }
            release();
            status = Status.STATUS_COMMITTED;
            synchronizations.forEach(s -> s.afterCompletion(Status.STATUS_COMMITTED));
        }

        @Override
        public boolean delistResource(XAResource xaResource, int flag) {
            return true;
        }

        @Override
        public boolean enlistResource(XAResource xaResource) {
            return true;
        }

        @Override
        public int getStatus() {
            return status == Status.STATUS_ACTIVE && isTimedOut() ? Status.STATUS_MARKED_ROLLBACK : status;
        }

        @Override
        public void registerSynchronization(Synchronization synchronization) {
            synchronizations.add(synchronization);
        }

        @Override
        public void rollback() throws IllegalStateException, SystemException {
            SQLException failure = null;
            try {
                if (connection != null) {
                    connection.rollback();
                }
            } catch (SQLException e) {
                failure = e;
            }
            release();
            status = Status.STATUS_ROLLEDBACK;
            synchronizations.forEach(s -> s.afterCompletion(Status.STATUS_ROLLEDBACK));
            if (failure != null) {
                SystemException se = new SystemException("Rollback failed: " + failure.getMessage());
                se.initCause(failure);
                throw se;
            }
        }

        private void release() {
            Connection conn = connection;
            connection = null;
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException ignored) {
                    // the connection is gone either way
                }
            }
        }

        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
    }
}
