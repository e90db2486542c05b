/*
 * Records per-thread transaction and SQL timing for a monitored request, using stacks held in the
 * thread's MonitoringConfigurations. A BEGIN with no active transaction pushes a TransactionState,
 * and commit, rollback or suspend pops it and hands it to addCommand. Suspended details wait on a
 * suspend stack until a resume with the same transaction id pushes a RESUME state.
 * preExecutionForQuery and postExecutionForQuery must be called in pairs: the first pushes
 * QueryDetails and the second pops them, times them, and attaches them to the innermost open
 * transaction or emits them directly. Queries are credited to the calling frame, skipping a top
 * DataModificationTrackerInterceptor frame.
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

	/**
	 * Every method returns without effect unless isMonitorRequest is true for this thread.
	 */
	public static void onTransaction(TxnStates txnStates, TxMgr txMgr) {
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		if (monitoringConfigurations.isMonitorRequest()) {
			long time = System.nanoTime();
			long txId = -1;
			// 0: unknown, 1: transaction present, 2: no transaction
			int status = 0;
			WrappedTxn transaction = null;
			try {
				// If the lookup or either cast throws, status stays 0, so neither the BEGIN nor
				// the COMMIT/ROLLBACK branch below runs.
				Txn txn = (Txn) txMgr.getTransaction();
				transaction = (WrappedTxn) txn;
				if (txn == null) {
					status = 2;
				} else {
					status = 1;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in checking transaction is null or not ", e);
			}
			if (txnStates == TxnStates.BEGIN) {
				// A new state is pushed only when no transaction exists yet, so a BEGIN inside a
				// running transaction adds nothing.
				if (status == 2) {
					TransactionDetails transactionDetails = new TransactionDetails();
					transactionDetails.setStartTime(time);
					TransactionState txState = new TransactionState(TxnStates.BEGIN, transactionDetails, dataModificationTrackerInterceptorCheck(monitoringConfigurations));
					monitoringConfigurations.getTransactionStack().add(txState);
				}
			} else if ((txnStates == TxnStates.COMMIT || txnStates == TxnStates.ROLLBACK) && status == 1) {
				// This only stamps the txId on the top state; the state is popped and emitted
				// later by onCommitOrRollbackAfter.
				if (!monitoringConfigurations.getTransactionStack().empty()) {
					TransactionState txState = monitoringConfigurations.getTransactionStack().peek();
					TransactionDetails transactionDetails = txState.getTransactionDetails();
					if (transaction != null) {
						transactionDetails.setTxId(transaction.getTxnId());
					}
				}
			}
		}
	}

	public static void onCommitOrRollbackAfter(TxnStates txnStates) {
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		if (monitoringConfigurations.isMonitorRequest() && !monitoringConfigurations.getTransactionStack().empty()) {
			long time = System.nanoTime();
			TransactionState txState = monitoringConfigurations.getTransactionStack().pop();
			TransactionDetails transactionDetails = txState.getTransactionDetails();
			// The current nanoTime reading is passed as is, not a difference from the start time.
			transactionDetails.setTransactionDurationInNanos(time);
			txState.setExitState(txnStates);
			txState.setMethodAtExitState(dataModificationTrackerInterceptorCheck(monitoringConfigurations));
			monitoringConfigurations.addCommand(txState);
		}
	}

	public static void onSuspendExecution(Transaction txn) {
		WrappedTxn transaction = (WrappedTxn) txn;
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		if (monitoringConfigurations.isMonitorRequest()) {
			TransactionState txState = null;
			try {
				// pop throws EmptyStackException on an empty stack; it is caught, and the log
				// names the class of the top call-stack frame if one exists.
				txState = monitoringConfigurations.getTransactionStack().pop();
			} catch (EmptyStackException e) {
				LOGGER.log(Level.SEVERE, "Empty stack executing on suspend method : current top class {0} , exception : {1} ",
						new Object[] { monitoringConfigurations.getCallStack().isEmpty() ? null : monitoringConfigurations.getCallStack().peek().getMethodObj().getClassName(), e.getMessage() });
			}
			if (txState != null) {
				txState.setExitState(TxnStates.SUSPEND);
				TransactionDetails transactionDetails = txState.getTransactionDetails();
				// This is the offset from the transaction's start, for example start 1,000 and now
				// 5,000 gives 4,000.
				long suspendAt = System.nanoTime() - transactionDetails.getStartTime();
				txState.setSuspendAt(suspendAt);
				if (transaction != null) {
					transactionDetails.setTxId(transaction.getTxnId());
				}
				// The same details object is parked so that onResumeExecution can match its txId
				// and keep one start time across the suspension.
				monitoringConfigurations.getSuspendStack().push(transactionDetails);
				txState.setMethodAtExitState(dataModificationTrackerInterceptorCheck(monitoringConfigurations));
				monitoringConfigurations.addCommand(txState);
			}
		}
	}

	public static void onResumeExecution(Transaction txn) {
		WrappedTxn transaction = (WrappedTxn) txn;
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		if (monitoringConfigurations.isMonitorRequest()) {
			// Nothing to resume if nothing was suspended. The parked details are consumed even when
			// the ids differ, and then no RESUME state is pushed.
			if (monitoringConfigurations.getSuspendStack().isEmpty()) {
				return;
			}
			TransactionDetails transactionDetails = monitoringConfigurations.getSuspendStack().pop();
			// A null transaction or a different id leaves the popped details unused.
			if (transaction != null && (transaction.getTxnId() == transactionDetails.getTxId())) {
				long resumedAt = System.nanoTime() - transactionDetails.getStartTime();
				TransactionState txState = new TransactionState(TxnStates.RESUME, transactionDetails, resumedAt, dataModificationTrackerInterceptorCheck(monitoringConfigurations));

				monitoringConfigurations.getTransactionStack().add(txState);
			}
		}
	}

	public static void preExecutionForQuery(String query) {
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		if (monitoringConfigurations.isMonitorRequest()) {
			// For query "SELECT 1" of length 8, the second argument is 7, and setQueryIndexItr
			// below is given 8.
			QueryDetails queryDetails = new QueryDetails(monitoringConfigurations.getQueryIndexItr(), query.length() - 1, System.nanoTime(), dataModificationTrackerInterceptorCheck(monitoringConfigurations));
			monitoringConfigurations.setQueryIndexItr(query.length());
			try {
				queryDetails.setSasId(SASThreadLocal.getUserId());
				queryDetails.setClusterIp(SASThreadLocal.getClusterIp());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in setting clusterip and sasid for query", e);
			}
			// This push must be matched by the pop in postExecutionForQuery on the same thread.
			monitoringConfigurations.getQueryStack().add(queryDetails);

			try {
				// A failing send is only logged, and the pushed QueryDetails stay for the matching
				// post call.
				Producer.getInstance("methodMonitor").send(monitoringConfigurations, query);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception ", e);
			}
		}

	}

	public static void postExecutionForQuery() {
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		if (monitoringConfigurations.isMonitorRequest()) {
			long currentTime = System.nanoTime();
			// There is no empty check, so without a prior preExecutionForQuery this pop throws
			// EmptyStackException.
			QueryDetails queryDetails = monitoringConfigurations.getQueryStack().pop();
			long sqlTime = currentTime - queryDetails.getStartTime();
			queryDetails.setQueryDuration(sqlTime);

			Stack<TransactionState> transactionStack = monitoringConfigurations.getTransactionStack();
			// With no open transaction the query is emitted on its own; otherwise it is added to
			// the innermost transaction's details.
			if (transactionStack.isEmpty()) {
				monitoringConfigurations.addCommand(queryDetails);
			} else {
				TransactionState transactionState = transactionStack.peek();
				TransactionDetails transactionDetails = transactionState.getTransactionDetails();

				// -1 marks a state that has no query range yet, so the start index is set only for
				// its first query.
				if (transactionState.getQueryFromIndex() == -1) {
					transactionState.setQueryFromIndex(transactionDetails.getFromIndexForTxnState());
				}
				// Each later query moves the state's end index forward, giving the range of
				// queries run in this state.
				int endIndex = transactionDetails.addQueryDetails(queryDetails);
				transactionState.setQueryToIndex(endIndex);
			}

			// The count and SQL time go to the frame that skipDataModificationTrackerInterceptor
			// returns, and are dropped when it returns null.
			InvocationMetrics invocationMetrics = skipDataModificationTrackerInterceptor(monitoringConfigurations);
			if (invocationMetrics != null) {
				invocationMetrics.incrementQueryCount();
				invocationMetrics.updateSqlTime(sqlTime);
			}
		}
	}

	/**
	 * When the top frame is DataModificationTrackerInterceptor, returns the frame below it, so the
	 * queries are credited to the calling method. Returns null when there is no such frame, so
	 * nothing is counted then.
	 */
	private static InvocationMetrics skipDataModificationTrackerInterceptor(MonitoringConfigurations monitoringConfigurations) {
		Stack<InvocationMetrics> callStack = monitoringConfigurations.getCallStack();
		if (!callStack.isEmpty()) {
			InvocationMetrics topObject = callStack.peek();
			MethodDetailsWrapper topMethod = topObject.getMethodObj();
			if (topMethod.getClassName().equals("DataModificationTrackerInterceptor") && topMethod.getPackageName().equals("com.zoho.creator.datachangetracker")) {
				// get(size - 2) is the element just under the top, since Stack is indexed from the
				// bottom.
				return callStack.size() >= 2 ? callStack.get(callStack.size() - 2) : null;
			} else {
				return topObject;
			}
		} else {
			return null;
		}
	}

	/**
	 * This yields the method that is credited for a state or query, or null when there is no
	 * suitable frame.
	 */
	private static MethodDetailsWrapper dataModificationTrackerInterceptorCheck(MonitoringConfigurations monitoringConfigurations) {
		InvocationMetrics topObject = skipDataModificationTrackerInterceptor(monitoringConfigurations);
		return topObject != null ? topObject.getMethodObj() : null;
	}
}
