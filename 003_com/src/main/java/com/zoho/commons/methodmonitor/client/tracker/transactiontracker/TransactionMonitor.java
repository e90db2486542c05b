/*
 * Tracks the database transactions on the current thread, using the per-thread
 * MonitoringConfigurations from MMThreadLocal as shared state. A BEGIN notification pushes a
 * TransactionState onto its transaction stack. A COMMIT or ROLLBACK stamps the transaction id on
 * the top entry, and onCommitOrRollbackAfter pops that entry, records the end time and exit
 * method, and queues it as a command. Suspend moves the popped entry's details onto a separate
 * suspend stack. Resume pops them back and pushes a RESUME state only when the ids match, so hooks
 * must fire in begin, commit-or-rollback, after order per thread.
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

public class TransactionMonitor implements Singleton {
    /**
     * The single shared instance lives in this holder and is set only by createInstance, so that
     * call has to happen before getInstance is used.
     */
    private static final SingletonEncapsulate<TransactionMonitor> TRANSACTION_MONITOR_INSTANCE = SingletonEncapsulate.newInstance();
    private static final Logger LOGGER = Logger.getLogger(TransactionMonitor.class.getName());

    public static TransactionMonitor getInstance() {
        return TRANSACTION_MONITOR_INSTANCE.getIfInitialized();
    }

    public static void createInstance() {
        TRANSACTION_MONITOR_INSTANCE.initialize(new TransactionMonitor());
    }

    public void transactionIncrementer(TxMgr tx) {
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        // Status codes: 0 means the lookup threw, 1 means a transaction is bound, 2 means none is
        // bound.
        int status = 0;
        try{
            Txn transaction= (Txn) tx.getTransaction();
            if(transaction==null){
                status=2;
            }else{
                status=1;
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not ",e);
        }
        // Only calls made with no bound transaction are counted; a failed lookup leaves status at
        // 0 and counts nothing.
        if(status==2){
            monitoringConfigurations.incrementBasicQueryTransactionCount();
        }
    }

    public void onTransaction(TransactionState.TxnStates txnStates,TxMgr txMgr){
        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        // The start time is taken before the transaction lookup, so the lookup's own cost falls
        // inside the measured span.
        long startTime= System.nanoTime();
        long txId=-1;
        int status=0;
        WrappedTxn transaction=null ;

        try{
            Txn txn= (Txn) txMgr.getTransaction();
            transaction=((WrappedTxn)txn);
            if(txn==null){
                status=2;
            }else{
                status=1;
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not ",e);
        }

        // BEGIN arrives while no transaction is bound yet (status 2), so the start is recorded
        // before the manager binds one; with status 1 or 0 nothing is pushed.
        if(txnStates== TransactionState.TxnStates.BEGIN){
            if(status==2){
                TransactionDetails transactionDetails=new TransactionDetails();
                transactionDetails.setStartTime(startTime);
                TransactionState txState=new TransactionState(TransactionState.TxnStates.BEGIN,transactionDetails, MMTrackerUtil.getQueryMappingMethod(monitoringConfigurations));
                monitoringConfigurations.getTransactionStack().add(txState);
            }
        }else if(txnStates== TransactionState.TxnStates.COMMIT || txnStates== TransactionState.TxnStates.ROLLBACK){
            // Commit or rollback only fills in the id on the top entry; the entry stays on the
            // stack until onCommitOrRollbackAfter pops it.
            if(status==1&&!monitoringConfigurations.getTransactionStack().empty()){
                TransactionState txState=(TransactionState) monitoringConfigurations.getTransactionStack().peek();
                TransactionDetails transactionDetails= txState.getTransactionDetails();
                if(transaction != null){
                    transactionDetails.setTxId(transaction.getTxnId());
                }
            }
        }
    }

    public void onCommitOrRollbackAfter(TransactionState.TxnStates txnStates){
        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        // An empty stack means no matching BEGIN was recorded on this thread, so the call is
        // ignored.
        if(!monitoringConfigurations.getTransactionStack().empty()){
            long endTime=System.nanoTime();
            TransactionState txState=(TransactionState) monitoringConfigurations.getTransactionStack().pop();
            TransactionDetails transactionDetails=txState.getTransactionDetails();
            // The end timestamp itself is handed to TransactionDetails, which holds the start time
            // for working out the span.
            transactionDetails.setTransactionDurationInNanos(endTime);
            txState.setExitState(txnStates);
            txState.setMethodAtExitState(MMTrackerUtil.getQueryMappingMethod(monitoringConfigurations));
            // The entry is queued only after its exit state and exit method are set, so the
            // command is complete when added.
            monitoringConfigurations.addCommand(txState);
        }
    }


    public void onSuspendExecution(Transaction tx){
        WrappedTxn transaction=((WrappedTxn)tx);
        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        TransactionState txState=null;
        try {
            // An empty stack is logged together with the class of the top call-stack entry (or
            // null), and txState stays null so nothing else happens.
            txState= (TransactionState) monitoringConfigurations .getTransactionStack().pop();
        } catch (EmptyStackException e) {
            LOGGER.log(Level.SEVERE, "Empty stack executing on suspend method : current top class {0} , exception : {1} ", new Object []{monitoringConfigurations.getCallStack().isEmpty() ? null : ((InvocationMetrics)monitoringConfigurations.getCallStack().peek()).getMethodObj().getClassName(), e.getMessage()});
        }
        if(txState!=null){
            txState.setExitState(TransactionState.TxnStates.SUSPEND);
            TransactionDetails transactionDetails=txState.getTransactionDetails();
            // The suspend point is an offset from the start, e.g. start 1000 ns and now 5000 ns
            // gives 4000.
            long suspendAt= System.nanoTime() - transactionDetails.getStartTime();
            txState.setSuspendAt(suspendAt);
            if(transaction != null){
                transactionDetails.setTxId(transaction.getTxnId());
            }
            // The details are parked here so onResumeExecution can match them against the resumed
            // transaction's id.
            monitoringConfigurations.getSuspendStack().push(transactionDetails);
            txState.setMethodAtExitState(MMTrackerUtil.getQueryMappingMethod(monitoringConfigurations));
            monitoringConfigurations.addCommand(txState);
        }
    }

    public void onResumeExecution(Transaction tx){
        WrappedTxn transaction=((WrappedTxn)tx);
        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        // A resume without an earlier suspend on this thread has nothing to restore.
        if(monitoringConfigurations.getSuspendStack().isEmpty()){
            return;
        }
        TransactionDetails suspendedTransactionDetails=(TransactionDetails)monitoringConfigurations.getSuspendStack().pop();
        // The popped details are dropped when the resumed transaction is null or its id differs,
        // so a mismatched resume is not tracked further.
        if(transaction!=null&&transaction.getTxnId()== suspendedTransactionDetails.getTxId()){
            long resumedAt=System.nanoTime()-suspendedTransactionDetails.getStartTime();
            // The resume offset is measured from the original start time, e.g. start 1000 ns and
            // resume at 9000 ns gives 8000.
            TransactionState txState = new TransactionState(TransactionState.TxnStates.RESUME,suspendedTransactionDetails,resumedAt, MMTrackerUtil.getQueryMappingMethod(monitoringConfigurations));
            monitoringConfigurations.getTransactionStack().add(txState);
        }
    }
}
