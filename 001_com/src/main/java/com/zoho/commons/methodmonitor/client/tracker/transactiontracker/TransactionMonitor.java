/*
 * Tracks database transactions for the current thread's method monitoring, using the
 * MonitoringConfigurations held in MMThreadLocal as shared state. onTransaction pushes a
 * TransactionState for BEGIN onto that object's transaction stack and stamps the transaction id on
 * COMMIT or ROLLBACK. onCommitOrRollbackAfter pops the entry and hands it to addCommand. Suspend
 * moves an entry's details from the transaction stack to the suspend stack, and resume moves them
 * back as a RESUME state. The stacks stay balanced only when these hooks are called in begin,
 * commit/rollback, after order, with suspend and resume paired.
 */
package com.zoho.commons.methodmonitor.client.tracker.transactiontracker;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionDetails;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.tracker.MMTrackerUtil;
import com.zoho.cp.TxMgr;
import com.zoho.cp.Txn;
import com.zoho.cp.instrument.WrappedTxn;

import java.util.EmptyStackException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class TransactionMonitor implements Singleton
{
    private static final Logger LOGGER = Logger.getLogger(TransactionMonitor.class.getName());
    /**
     * getInstance reads this holder through getIfInitialized, so createInstance has to run before
     * the monitor can be obtained.
     */
    private static final SingletonEncapsulate<TransactionMonitor> TRANSACTION_MONITOR_INSTANCE = SingletonEncapsulate.newInstance();

    public static TransactionMonitor getInstance()
    {
        return TRANSACTION_MONITOR_INSTANCE.getIfInitialized();
    }

    public static void createInstance()
    {
        TRANSACTION_MONITOR_INSTANCE.initialize(new TransactionMonitor());
    }

    /**
     * Counts a basic query transaction on the thread's configuration only when the manager reports
     * no current transaction.
     */
    public void transactionIncrementer(TxMgr txMgr)
    {
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        // 0: unknown, 1: inside a transaction, 2: no transaction
        int txStatus = 0;
        try
        {
            Txn transaction = (Txn) txMgr.getTransaction();
            if(transaction!=null)
            {
                txStatus = 1;
            }
            else
            {
                txStatus = 2;
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not ", ex);
        }
        // An exception while probing leaves the status at 0, so nothing is counted; only a
        // confirmed absence of a transaction increments.
        if (txStatus == 2)
        {
            monitoringConfigurations.incrementBasicQueryTransactionCount();
        }
    }

    public void onTransaction(TransactionState.TxnStates txState, TxMgr txMgr)
    {
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        long nanoStartTime = System.nanoTime();
        long transactionId = -1;
        WrappedTxn transaction = null;
        // 0: unknown, 1: inside a transaction, 2: no transaction
        int txStatus = 0;
        try
		{
			Txn txn = (Txn) txMgr.getTransaction();
			// The cast goes through Object to view the Txn as a WrappedTxn; a null txn stays null
			// through both casts.
			transaction = (WrappedTxn) (Object) txn;
            if(txn != null)
            {
                txStatus = 1;
            }
            else
            {
                txStatus = 2;
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not ", ex);
        }
        // BEGIN is recorded only when no transaction exists yet, which means this hook runs before
        // the manager starts one; the start time is the nanoTime taken on entry.
        if (txState == TransactionState.TxnStates.BEGIN)
        {
            if (txStatus == 2)
            {
                TransactionDetails transactionDetails = new TransactionDetails();
                transactionDetails.setStartTime(nanoStartTime);
                TransactionState transactionState = new TransactionState(TransactionState.TxnStates.BEGIN, transactionDetails, MMTrackerUtil.dataModificationTrackerInterceptorCheck(monitoringConfigurations));
                monitoringConfigurations.getTransactionStack().add(transactionState);
            }
        }
        else if (txState == TransactionState.TxnStates.COMMIT || txState == TransactionState.TxnStates.ROLLBACK)
        {
            // During COMMIT or ROLLBACK the transaction is still present, so its id is copied onto
            // the top entry that onCommitOrRollbackAfter will pop.
            if (txStatus == 1)
            {
                if (!monitoringConfigurations.getTransactionStack().empty())
                {
                    TransactionState peekTransactionState = (TransactionState) monitoringConfigurations.getTransactionStack().peek();
                    TransactionDetails transactionDetails = peekTransactionState.getTransactionDetails();
                    if (transaction != null)
                    {
                        transactionDetails.setTxId(transaction.getTxnId());
                    }
                }
            }
        }
    }

    /**
     * Closes the innermost tracked transaction: pops it, records end time, exit state and the
     * interceptor check at exit, then queues it as a command; an empty stack does nothing.
     */
    public void onCommitOrRollbackAfter(TransactionState.TxnStates txState)
    {
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        if(!monitoringConfigurations.getTransactionStack().empty())
        {
            long nanoCommitEndtime = System.nanoTime();
            TransactionState popTransactionState = (TransactionState) monitoringConfigurations.getTransactionStack().pop();
            TransactionDetails poppedTransactionDetails = popTransactionState.getTransactionDetails();
            // Passes the end timestamp taken above, not a difference; the start time is already
            // stored on the same details object.
            poppedTransactionDetails.setTransactionDurationInNanos(nanoCommitEndtime);
            popTransactionState.setExitState(txState);
            popTransactionState.setMethodAtExitState(MMTrackerUtil.dataModificationTrackerInterceptorCheck(monitoringConfigurations));
            monitoringConfigurations.addCommand(popTransactionState);
        }
    }

    /**
     * Pops the current transaction when it is suspended and emits it with exit state SUSPEND,
     * keeping its details so a later resume can be matched by id.
     */
    public void onSuspendExecution(Transaction bTransaction)
    {
        WrappedTxn transaction = (WrappedTxn)bTransaction;
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        TransactionState popTransactionState = null;
        try
        {
            popTransactionState = (TransactionState) monitoringConfigurations.getTransactionStack().pop();
        }
        catch(EmptyStackException ex)
        {
            // An empty transaction stack is only logged, together with the class of the method on
            // top of the call stack if there is one; popTransactionState then stays null and the
            // rest is skipped.
            LOGGER.log(Level.SEVERE, "Empty stack executing on suspend method : current top class {0} , exception : {1} ", new Object[]{monitoringConfigurations.getCallStack().isEmpty() ? null : ((InvocationMetrics)monitoringConfigurations.getCallStack().peek()).getMethodObj().getClassName(),ex.getMessage()});
        }
        if(popTransactionState != null)
        {
            popTransactionState.setExitState(TransactionState.TxnStates.SUSPEND);

            TransactionDetails dupPoppedTransactionDetails = popTransactionState.getTransactionDetails();
            // Elapsed time since the transaction began: a start of 1,000 ns and a current nanoTime
            // of 5,000 ns give 4,000.
            long nanoSuspendDuration = System.nanoTime() - dupPoppedTransactionDetails.getStartTime();
            popTransactionState.setSuspendAt(nanoSuspendDuration);

            //transactionId is published for resuming the transaction
            if (transaction != null)
            {
               dupPoppedTransactionDetails.setTxId(transaction.getTxnId());
            }
            // Only the details go onto the suspend stack; onResumeExecution pops them and compares
            // their id with the resumed transaction.
            monitoringConfigurations.getSuspendStack().push(dupPoppedTransactionDetails);

            popTransactionState.setMethodAtExitState(MMTrackerUtil.dataModificationTrackerInterceptorCheck(monitoringConfigurations));
            monitoringConfigurations.addCommand(popTransactionState);
        }
    }

    /**
     * Restores a suspended transaction onto the transaction stack as a RESUME state; does nothing
     * when no suspension was recorded.
     */
    public void onResumeExecution(Transaction bTransaction)
    {
        WrappedTxn transaction = (WrappedTxn)bTransaction;
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        if (monitoringConfigurations.getSuspendStack().isEmpty())
        {
            return;
        }
        TransactionDetails poppedSuspendTransactionDetails = (TransactionDetails) monitoringConfigurations.getSuspendStack().pop();
        if (transaction != null)
        {
            // The popped details are not pushed back, so on a null transaction or a differing id
            // that suspension entry is dropped and the transaction stack is left unchanged.
            if (transaction.getTxnId() == poppedSuspendTransactionDetails.getTxId())
            {
                // Measured from the original start time, not from the suspend moment: a start of
                // 1,000 ns and a current nanoTime of 9,000 ns give 8,000.
                long nanoResumeDuration = System.nanoTime() - poppedSuspendTransactionDetails.getStartTime();
                TransactionState transactionState = new TransactionState(TransactionState.TxnStates.RESUME, poppedSuspendTransactionDetails, nanoResumeDuration, MMTrackerUtil.dataModificationTrackerInterceptorCheck(monitoringConfigurations));
                monitoringConfigurations.getTransactionStack().add(transactionState);
            }
        }
    }
}
