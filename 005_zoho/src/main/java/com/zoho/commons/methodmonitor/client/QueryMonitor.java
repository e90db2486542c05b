/*
 * Static hooks that record transactions and queries into the calling thread's
 * MonitoringConfigurations, and each does nothing unless the request is flagged for monitoring.
 * Transaction begin and resume push TransactionState entries onto the transaction stack; suspend
 * pops one. Commit or rollback first stamps the transaction id, then onCommitOrRollbackAfter pops
 * the state, computes its duration and appends it to the command list. preExecutionForQuery pushes
 * a QueryDetails and queues the query text; postExecutionForQuery must follow it on the same
 * thread, popping, timing and filing the query either as a standalone command or inside the
 * innermost open transaction.
 */
package com.zoho.commons.methodmonitor.client;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.commons.methodmonitor.client.TransactionState.TxnStates;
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

   public static void onTransaction( TxnStates txnStates, TxMgr txMgr ) {

      MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

      if(monitoringConfigurations.isMonitorRequest()) {

         long time = System.nanoTime();
         long txId = -1;
         int status = 0; // 0 - uninitialized, 1 - non null, 2 - is null
         WrappedTxn transaction = null;

         // If getTransaction throws or returns something that is not a WrappedTxn, the exception
         // is logged and status stays 0, so neither branch below acts.
         try {

            Txn txn = (Txn)txMgr.getTransaction();
            transaction = (WrappedTxn)(Object)txn;

            if(txn == null) {
               status = 2;
            } else {
               status = 1;
            }

         } catch(Exception e) {

            LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not " , e);

         }

         if ( txnStates == TxnStates.BEGIN ) {

            // Only an outermost begin, with no transaction yet on the manager, opens a new state.
            // A begin inside an existing transaction pushes nothing, so its queries land in the
            // outer state.
            if(status == 2) {

               TransactionDetails transactionDetails = new TransactionDetails();
               transactionDetails.setStartTime(time);
               TransactionState txState = new TransactionState( TxnStates.BEGIN, transactionDetails, dataModificationTrackerInterceptorCheck(monitoringConfigurations));
               monitoringConfigurations.getTransactionStack().add(txState);

            }

         } else if( ( txnStates == TxnStates.COMMIT) || (txnStates == TxnStates.ROLLBACK) ) {

            // Commit or rollback only stamps the id on the innermost state; popping and timing are
            // left to onCommitOrRollbackAfter.
            if(status == 1 && !monitoringConfigurations.getTransactionStack().empty()) {

               TransactionState txState = monitoringConfigurations.getTransactionStack().peek();
               TransactionDetails transactionDetails = txState.getTransactionDetails();

               if(transaction != null) {

                  if(transaction != null) {
                     transactionDetails.setTxId(transaction.getTxnId());
                  }

               }

            }

         }

      }

   }

   public static void onCommitOrRollbackAfter(TxnStates txnStates) {

    MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

    if(monitoringConfigurations.isMonitorRequest() && !monitoringConfigurations.getTransactionStack().empty()) {

       long time = System.nanoTime();

       // Closes the innermost state. setTransactionDurationInNanos receives the current time and
       // stores it minus the start: a start of 1,000 and a current time of 4,500 give 3,500 ns.
       TransactionState txState = monitoringConfigurations.getTransactionStack().pop();

       TransactionDetails transactionDetails = txState.getTransactionDetails();

       transactionDetails.setTransactionDurationInNanos(time);

       txState.setExitState(txnStates);
       txState.setMethodAtExitState(dataModificationTrackerInterceptorCheck(monitoringConfigurations));

       monitoringConfigurations.addCommand(txState);

    }

   }

   public static void onSuspendExecution(Transaction txn) {

      WrappedTxn transaction = (WrappedTxn)txn;

      MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

      if(monitoringConfigurations.isMonitorRequest()) {

         TransactionState txState = null;
         try {

            // An empty stack, such as a suspend with no recorded begin, is logged along with the
            // class on top of the call stack and then ignored.
            txState = monitoringConfigurations.getTransactionStack().pop();

         } catch(EmptyStackException e) {

            LOGGER.log(Level.SEVERE, "Empty stack executing on suspend method : current top class {0} , exception : {1} ",
                  new Object[]{monitoringConfigurations.getCallStack().isEmpty() ? null : monitoringConfigurations.getCallStack().peek().getMethodObj().getClassName(),e.getMessage()});

         }
         if(txState != null) {

            txState.setExitState(TxnStates.SUSPEND);

            TransactionDetails transactionDetails = txState.getTransactionDetails();

            // Stored as an offset from the transaction start, not as an absolute time: a start of
            // 2,000 and a current time of 2,600 give 600.
            long suspendAt = System.nanoTime() - transactionDetails.getStartTime();

            txState.setSuspendAt(suspendAt);

            if(transaction != null) {
               transactionDetails.setTxId(transaction.getTxnId());
            }

            // Kept on the suspend stack so that onResumeExecution can reopen the same transaction
            // and keep appending to its query list.
            monitoringConfigurations.getSuspendStack().push(transactionDetails);

            txState.setMethodAtExitState(dataModificationTrackerInterceptorCheck(monitoringConfigurations));

            monitoringConfigurations.addCommand(txState);

         }

      }

   }

   /**
    * Does nothing when no earlier suspend was recorded, so the suspend stack is empty.
    */
   public static void onResumeExecution(Transaction txn) {

      WrappedTxn transaction = (WrappedTxn)txn;

      MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

      if(monitoringConfigurations.isMonitorRequest()) {

         if(monitoringConfigurations.getSuspendStack().isEmpty()) {
            return;
         }

         // Popped before the id check, so on a mismatch or a null txn the details are discarded
         // and no RESUME state is pushed.
         TransactionDetails transactionDetails = monitoringConfigurations.getSuspendStack().pop();

         if(transaction != null && (transaction.getTxnId() == transactionDetails.getTxId())) {

            // The RESUME state reuses the suspended TransactionDetails, so later queries extend
            // the same query list, and the offset is still measured from the original begin.
            long resumedAt = System.nanoTime() - transactionDetails.getStartTime();

            TransactionState txState = new TransactionState(TxnStates.RESUME, transactionDetails, resumedAt, dataModificationTrackerInterceptorCheck(monitoringConfigurations));

            monitoringConfigurations.getTransactionStack().add(txState);

         }

      }

   }


   public static void preExecutionForQuery(String query){

    MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

    if(monitoringConfigurations.isMonitorRequest()) {

       // With the offset at 30 and a 12-character query, the details get index 30 and length 11,
       // and the offset moves to 42.
       QueryDetails queryDetails = new QueryDetails(monitoringConfigurations.getQueryIndexItr(), query.length()-1 , System.nanoTime(), dataModificationTrackerInterceptorCheck(monitoringConfigurations));

       monitoringConfigurations.setQueryIndexItr(query.length());

          try {

             // If SASThreadLocal cannot be read, sasId stays 0 and clusterIp stays null, but the
             // query is still tracked.
             queryDetails.setSasId(SASThreadLocal.getUserId());
             queryDetails.setClusterIp(SASThreadLocal.getClusterIp());
          } catch(Exception e) {

             LOGGER.log(Level.SEVERE, "Exception in setting clusterip and sasid for query" , e);

          }
          monitoringConfigurations.getQueryStack().add(queryDetails);

          try {

             // If the send fails, the failure is logged and the QueryDetails stays on the stack
             // for postExecutionForQuery.
             Producer.getInstance("methodMonitor").send(monitoringConfigurations, query);

          } catch (Exception e) {

             LOGGER.log(Level.SEVERE, "Exception ", e);

          }

    }

   }

   public static void postExecutionForQuery(){

    MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

    if(monitoringConfigurations.isMonitorRequest()) {

       long currentTime = System.nanoTime();

       // Pops the innermost pending query, so nested queries close in reverse order. With no
       // pending query, Stack.pop throws EmptyStackException.
       QueryDetails queryDetails = monitoringConfigurations.getQueryStack().pop();

       queryDetails.setQueryDuration(currentTime - queryDetails.getStartTime());

       Stack<TransactionState> transactionStack = monitoringConfigurations.getTransactionStack();

       if(transactionStack.isEmpty()) {

          monitoringConfigurations.addCommand(queryDetails);

       } else {

          TransactionState transactionState = transactionStack.peek();

          TransactionDetails transactionDetails = transactionState.getTransactionDetails();

          // Set only for a state's first query, to the index that query is about to get. If the
          // details already hold 3 queries from before a suspend, the resumed state gets a from
          // index of 3, and after two queries its to index is 4.
          if(transactionState.getQueryFromIndex() == -1) {

             transactionState.setQueryFromIndex(transactionDetails.getFromIndexForTxnState());

          }

          int endIndex = transactionDetails.addQueryDetails(queryDetails);
          transactionState.setQueryToIndex(endIndex);


       }

    }

   }

   /**
    * Returns the method to credit: the top frame, or the frame below when the top is
    * DataModificationTrackerInterceptor. With no frame to credit, it returns null.
    */
   private static MethodDetailsWrapper dataModificationTrackerInterceptorCheck(MonitoringConfigurations monitoringConfigurations) {

      Stack<InvocationMetrics> callStack = monitoringConfigurations.getCallStack();

      if(!callStack.isEmpty()) {

         MethodDetailsWrapper topObject = callStack.peek().getMethodObj();

         if((topObject.getClassName().equals("DataModificationTrackerInterceptor")) && (topObject.getPackageName().equals("com.zoho.creator.datachangetracker"))) {

            // With the interceptor on top of a 3-frame stack, this returns the frame at index 1. A
            // lone interceptor frame yields null.
            return callStack.size() >= 2 ? callStack.get(callStack.size()-2).getMethodObj() : null;

         } else {

            return topObject;

         }

      } else {

         return null;

      }

   }

}
