// Stand-in for the host's JTA transaction manager: one transaction per thread; synchronizations are
// called around commit/rollback; the timeout applies to the next transaction begun on the thread.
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

    /** A thread-bound transaction: status, timeout and synchronizations. */
    public static class ThreadTransaction implements Transaction {
        private final int timeoutSeconds;
        private final long startMillis = System.currentTimeMillis();
        private final List<Synchronization> synchronizations = new ArrayList<>();
        private int status = Status.STATUS_ACTIVE;

        ThreadTransaction(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        public boolean isTimedOut() {
            return timeoutSeconds > 0 && System.currentTimeMillis() - startMillis > timeoutSeconds * 1000L;
        }

        @Override
        public void commit() throws RollbackException, SecurityException, IllegalStateException {
            if (status == Status.STATUS_MARKED_ROLLBACK || isTimedOut()) {
                rollback();
                throw new RollbackException("Transaction was marked for rollback or timed out");
            }
            synchronizations.forEach(Synchronization::beforeCompletion);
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
            return status;
        }

        @Override
        public void registerSynchronization(Synchronization synchronization) {
            synchronizations.add(synchronization);
        }

        @Override
        public void rollback() throws IllegalStateException {
            status = Status.STATUS_ROLLEDBACK;
            synchronizations.forEach(s -> s.afterCompletion(Status.STATUS_ROLLEDBACK));
        }

        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
    }
}
