/*
 * Stand-in for the host connection pool's transaction object (com.zoho.cp.instrument.WrappedTxn):
 * a numbered transaction that records its status and runs registered synchronizations.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.Txn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

public class WrappedTxn implements Txn {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final long txnId = COUNTER.incrementAndGet();
    private final List<Synchronization> synchronizations = new ArrayList<>();
    private int status = Status.STATUS_ACTIVE;

    @Override
    public long getTxnId() {
        return txnId;
    }

    @Override
    public void commit() {
        complete(status == Status.STATUS_MARKED_ROLLBACK ? Status.STATUS_ROLLEDBACK : Status.STATUS_COMMITTED);
    }

    @Override
    public void rollback() {
        complete(Status.STATUS_ROLLEDBACK);
    }

    private void complete(int endStatus) {
        for (Synchronization synchronization : synchronizations) {
            synchronization.beforeCompletion();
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
