/*
 * Stand-in for the host connection pool's transaction object (com.zoho.cp.instrument.WrappedTxn):
 * a numbered JDBC transaction on one connection that records its status and runs registered
 * synchronizations; it commits or rolls back the connection and closes it when it ends.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.Txn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

public class WrappedTxn implements Txn {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final long txnId = COUNTER.incrementAndGet();
    private final List<Synchronization> synchronizations = new ArrayList<>();
    private final Connection connection;
    private int status = Status.STATUS_ACTIVE;

    public WrappedTxn(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public long getTxnId() {
        return txnId;
    }

    @Override
    public void commit() throws SystemException {
        complete(status == Status.STATUS_MARKED_ROLLBACK ? Status.STATUS_ROLLEDBACK : Status.STATUS_COMMITTED);
    }

    @Override
    public void rollback() throws SystemException {
        complete(Status.STATUS_ROLLEDBACK);
    }

    private void complete(int endStatus) throws SystemException {
        for (Synchronization synchronization : synchronizations) {
            synchronization.beforeCompletion();
        }
        try (Connection c = connection) {
            if (endStatus == Status.STATUS_COMMITTED) {
                c.commit();
            } else {
                c.rollback();
            }
        } catch (SQLException e) {
            status = Status.STATUS_ROLLEDBACK;
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
        status = endStatus;
        for (Synchronization synchronization : synchronizations) {
            synchronization.afterCompletion(endStatus);
        }
    }

    @Override
    public boolean delistResource(XAResource xaRes, int flag) {
        return false;
    }

    @Override
    public boolean enlistResource(XAResource xaRes) {
        return false;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void registerSynchronization(Synchronization sync) {
        synchronizations.add(sync);
    }

    @Override
    public void setRollbackOnly() {
        status = Status.STATUS_MARKED_ROLLBACK;
    }
}
