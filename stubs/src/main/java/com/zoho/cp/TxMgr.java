/*
 * Stand-in for the host connection pool's transaction manager (com.zoho.cp.TxMgr): one
 * thread-bound transaction at a time, which suspend takes off the thread and resume puts back.
 */
package com.zoho.cp;

import com.zoho.cp.instrument.WrappedTxn;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class TxMgr {
    private final ThreadLocal<WrappedTxn> current = new ThreadLocal<>();

    public void begin() throws SystemException {
        if (current.get() != null) {
            throw new SystemException("transaction already active");
        }
        current.set(new WrappedTxn());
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
}
