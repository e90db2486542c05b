/*
 * Records transaction and query timings on the current thread, but only for requests that the
 * thread-local MonitoringConfigurations marks as monitored. A transaction begin pushes a
 * TransactionState onto the transaction stack. Commit or rollback stamps the transaction id on the
 * top entry, and the after-commit hook pops that entry, records it and adds it as a command.
 * Suspend moves the top state's details onto a suspend stack, and resume pushes a RESUME state
 * only when the transaction id matches. Query hooks bracket each statement: pre pushes a
 * QueryDetails and sends the text through the "methodMonitor" producer, while post pops it, times
 * it, files it, and charges the count and time to the calling method frame.
 */
package com.zoho.commons.methodmonitor.client;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.cp.TxMgr;
import com.zoho.cp.Txn;
import com.zoho.cp.instrument.WrappedTxn;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class QueryMonitor {
    
    private static final Logger LOGGER = Logger.getLogger(QueryMonitor.class.getName());
    
    
    /**
     * Notifies the query monitor of a transaction begin, commit or rollback event
     */
    public static void onTransaction(TransactionState.TxnStates txState, TxMgr txMgr) {
        
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        
        if(monitoringConfigurations.isMonitorRequest()) {
            
            // The timestamp is taken on entry, before the transaction lookup, and becomes the
            // start time of a new BEGIN state.
            long time = System.nanoTime();
            long txId= -1;
            // Status 0 means the lookup or the WrappedTxn cast threw, 1 means a transaction is
            // bound and 2 means none is.
            int status=0;
            WrappedTxn transaction=null;
            try {
                Txn txn = (Txn) txMgr.getTransaction();
                transaction=(WrappedTxn)txn;
                if (txn == null) {
                    status=2;
                }
                else {
                status=1;
                }
                
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not ", e);
            }

            // A begin is recorded only when no transaction is bound yet, so a begin seen while one
            // is already active pushes no new state.
            if (txState == TransactionState.TxnStates.BEGIN) {

                if(status == 2) {
                    TransactionDetails transactionDetails = new TransactionDetails();
                    transactionDetails.setStartTime(time);
                    TransactionState iTxState = new TransactionState(TransactionState.TxnStates.BEGIN,
                                                                     transactionDetails,
                                                                     dataModificationTrackerInterceptorCheck(monitoringConfigurations));
                    monitoringConfigurations.getTransactionStack().add(iTxState);
                }

            } else if (txState == TransactionState.TxnStates.COMMIT || txState == TransactionState.TxnStates.ROLLBACK) {

                // Commit and rollback only stamp the id on the top state; popping and timing
                // happen later in onCommitOrRollbackAfter, and nothing is stamped when the stack
                // is empty.
                if (status == 1 && !monitoringConfigurations.getTransactionStack().empty()) {
                   
                    TransactionState iTxState = monitoringConfigurations.getTransactionStack().peek();
                    TransactionDetails transactionDetails = iTxState.getTransactionDetails();

                    if (transaction != null) {
                        transactionDetails.setTxId(transaction.getTxnId());
                    }
                }
            }
        }
    }

    /**
     * Notifies the query monitor after a transaction commit or rollback
     */
    public static void onCommitOrRollbackAfter(TransactionState.TxnStates txState) {
        
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        
        if(monitoringConfigurations.isMonitorRequest() && !monitoringConfigurations.getTransactionStack().empty()) {
            long time = System.nanoTime();
            // The state is popped whether or not the commit hook managed to stamp a transaction id
            // on it.
            TransactionState transactionState = monitoringConfigurations.getTransactionStack().pop();
            TransactionDetails transactionDetails = transactionState.getTransactionDetails();
            // Unlike the suspend and resume paths, which subtract the start time themselves, this
            // passes the raw nanoTime reading.
            transactionDetails.setTransactionDurationInNanos(time);
            transactionState.setExitState(txState);
            transactionState.setMethodAtExitState(dataModificationTrackerInterceptorCheck(monitoringConfigurations));
            
            monitoringConfigurations.addCommand(transactionState);
        }
    }
    
    
    public static void onSuspendExecution(Transaction tx) {
        WrappedTxn transaction=(WrappedTxn)tx;
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        if(monitoringConfigurations.isMonitorRequest()) {
            TransactionState txState = null;
            try {
                // Popping an empty stack throws EmptyStackException, which is logged with the top
                // call-stack class, or null, and leaves txState null so nothing is recorded.
                txState = monitoringConfigurations.getTransactionStack().pop();
            }
            catch(EmptyStackException ex) {
                LOGGER.log(Level.SEVERE, "Empty stack executing on suspend method : current top class {0} , exception : {1} ", new Object[] {monitoringConfigurations.getCallStack().isEmpty() ? null : ((InvocationMetrics)monitoringConfigurations.getCallStack().peek()).getMethodObj().getClassName(),ex.getMessage()});
            }
            if (txState != null) {
                txState.setExitState(TransactionState.TxnStates.SUSPEND);
                TransactionDetails transactionDetails = txState.getTransactionDetails();
                // The suspend offset is the time elapsed since the transaction started, e.g. a
                // start of 1,000 ns and a current reading of 4,500 ns give 3,500.
                long time = System.nanoTime() - transactionDetails.getStartTime();
                txState.setSuspendAt(time);
                if (transaction != null) {
                    transactionDetails.setTxId(transaction.getTxnId());
                }
                // The details object goes on the suspend stack, not the state, so
                // onResumeExecution can compare its txId and reuse the same details.
                monitoringConfigurations.getSuspendStack().push(transactionDetails);
                txState.setMethodAtExitState(dataModificationTrackerInterceptorCheck(monitoringConfigurations));
                // The suspended state is emitted as a command right away rather than waiting for a
                // commit.
                monitoringConfigurations.addCommand(txState);
            }
        }
    }
    
    public static void onResumeExecution(Transaction tx) {
        WrappedTxn transaction=(WrappedTxn)tx;
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        if(monitoringConfigurations.isMonitorRequest()) {
            // A resume with no prior suspend does nothing. If the ids differ, the popped details
            // are dropped and no RESUME state is pushed.
            if(monitoringConfigurations.getSuspendStack().isEmpty()) {
                return;
            }
            TransactionDetails transactionDetails  = monitoringConfigurations.getSuspendStack().pop();
            if (transaction != null && transaction.getTxnId() == transactionDetails.getTxId()) {
                // As with suspend, this is the offset from the original transaction start, not
                // from the suspend point.
                long time = System.nanoTime() - transactionDetails.getStartTime();
                TransactionState txState = new TransactionState(TransactionState.TxnStates.RESUME, transactionDetails, time,
                                                                dataModificationTrackerInterceptorCheck(monitoringConfigurations));
                // The RESUME state becomes the top entry, so later queries attach to it and the
                // after-commit hook pops it.
                monitoringConfigurations.getTransactionStack().add(txState);
            }
        }
    }
    
    /**
     * Notifies the query monitor before the query execution starts
     */
    public static void preExecutionForQuery(String query) {
        
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        
        if (monitoringConfigurations.isMonitorRequest()) {
            
            // A null query throws NullPointerException here, before anything is pushed or sent.
            QueryDetails queryDetails = new QueryDetails(monitoringConfigurations.getQueryIndexItr(),(query.length()-1),
                                                         System.nanoTime(),dataModificationTrackerInterceptorCheck(monitoringConfigurations));
            monitoringConfigurations.setQueryIndexItr(query.length());
            try {
                // A failure to read the user id or cluster IP is logged, and the query is still
                // tracked without them.
                queryDetails.setSasId(SASThreadLocal.getUserId());
                queryDetails.setClusterIp(SASThreadLocal.getClusterIp());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in setting clusterip and sasid for query", e);
            }
            // The entry is pushed before the send, so postExecutionForQuery finds it even when the
            // send fails.
            monitoringConfigurations.getQueryStack().add(queryDetails);
            
            try {
                // The whole configurations object is sent together with the query text, and any
                // failure is only logged.
                Producer.getInstance("methodMonitor").send(monitoringConfigurations,query);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception ", e);
            }
        }
    }

    /**
     * Notifies the query monitor after the query execution completes
     */
    public static void postExecutionForQuery() {
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        
        if (monitoringConfigurations.isMonitorRequest()) {
            
            long currentTime = System.nanoTime();
            // This pop is not guarded, so a post call with no matching pre call throws
            // EmptyStackException out of this hook.
            QueryDetails queryDetails  = monitoringConfigurations.getQueryStack().pop();
            // The duration is in nanoseconds, e.g. a start of 2,000,000 and a current reading of
            // 5,000,000 give 3,000,000.
            long sqlTime  = currentTime - queryDetails.getStartTime();
            queryDetails.setQueryDuration(sqlTime);
            Stack<TransactionState> transactionStack = monitoringConfigurations.getTransactionStack();
            // With no open transaction the query becomes a standalone command; otherwise it is
            // stored inside the top transaction's details.
            if(transactionStack.isEmpty()) {
                monitoringConfigurations.addCommand(queryDetails);
            }
            else {
                TransactionState transactionState  = transactionStack.peek();
                TransactionDetails transactionDetails = transactionState.getTransactionDetails();
                // A value of -1 marks a state that holds no query yet, so the from index is set
                // only on its first query, and each later query only moves the to index.
                if(transactionState.getQueryFromIndex() == -1) {
                    transactionState.setQueryFromIndex(transactionDetails.getFromIndexForTxnState());
                }
                
                int endIndex = transactionDetails.addQueryDetails(queryDetails);
                transactionState.setQueryToIndex(endIndex);
                
            }
            
            // The count and SQL time go to the method that issued the query, not to the
            // interceptor frame, and are skipped when no frame qualifies.
            InvocationMetrics invocationMetrics = skipDataModificationTrackerInterceptor(monitoringConfigurations);
            if(invocationMetrics != null) {
                invocationMetrics.incrementQueryCount();
                invocationMetrics.updateSqlTime(sqlTime);
            }
        } 
    }
    
    /**
     * Returns the top call-stack frame, or the frame beneath it when the top is
     * DataModificationTrackerInterceptor from that package. It returns null on an empty stack, and
     * when the interceptor is the only frame.
     */
    private static InvocationMetrics skipDataModificationTrackerInterceptor(MonitoringConfigurations monitoringConfigurations) {
        
        Stack<InvocationMetrics> callStack = monitoringConfigurations.getCallStack();
        if(!callStack.isEmpty()) {
            InvocationMetrics topObject = callStack.peek();
            MethodDetailsWrapper topMethod = topObject.getMethodObj();
            if(topMethod.getClassName().equals("DataModificationTrackerInterceptor") && topMethod.getPackageName().equals("com.zoho.creator.datachangetracker")) {
                return callStack.size() >= 2 ? callStack.get(callStack.size() - 2) : null;
            }
            return topObject;
        }
        return null;
    }
    
    /**
     * Gives the method recorded on begin, exit, resume and query start, or null when no call-stack
     * frame qualifies.
     */
    private static MethodDetailsWrapper dataModificationTrackerInterceptorCheck(MonitoringConfigurations monitoringConfigurations) {
        InvocationMetrics topObject = skipDataModificationTrackerInterceptor(monitoringConfigurations);
        return topObject != null ? topObject.getMethodObj() : null;
    }
    
}
