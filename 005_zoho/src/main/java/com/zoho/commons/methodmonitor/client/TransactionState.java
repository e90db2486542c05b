/*
 * Holds one transaction's state as method monitoring records it: its entry state and the method
 * where it began, its exit state and the method where it ended, the shared TransactionDetails, a
 * query index range, and suspend and resume timestamps. The constructors fill in only the entry
 * side. The exit state, exit method, query indices and suspend time are filled in later through
 * setters. The two method getters turn the stored wrappers into readable strings.
 */
package com.zoho.commons.methodmonitor.client;

public class TransactionState {

	public enum TxnStates {

		/**
		 * Each constant carries a fixed code from 1 to 5 in declaration order, returned by
		 * getTxnStateAsInt. ordinal() would give 0 to 4 instead.
		 */
		BEGIN(1),
		RESUME(2),
		COMMIT(3),
		ROLLBACK(4),
		SUSPEND(5);

		private int txnStateAsInt;

		TxnStates(int txnStateAsInt) {
			this.txnStateAsInt = txnStateAsInt;
		}

		public int getTxnStateAsInt() {
			return txnStateAsInt;
		}
	}

	//Methods at entry state and exit state
	private MethodDetailsWrapper methodAtEntryState;
	private MethodDetailsWrapper methodAtExitState;

	//Transaction State
	private TransactionState.TxnStates entryState;
	/**
	 * exitState stays null until setExitState runs.
	 */
	private TxnStates exitState;

	private TransactionDetails transactionDetails;

	/* Indices from which the transactionContext Query will be performed */
	private int queryFromIndex;
	private int queryToIndex;
	private long suspendAt;
	private long resumedAt;

	public TransactionState(TransactionState.TxnStates txnStates, TransactionDetails transactionDetails,
			MethodDetailsWrapper methodAtEntryState) {

		this.entryState = txnStates;
		this.transactionDetails = transactionDetails;
		// queryFromIndex starts at -1, not Java's default 0, while queryToIndex stays 0 until its
		// setter runs.
		this.queryFromIndex=-1;
		this.methodAtEntryState =methodAtEntryState;
	}

	//Constructor for transactions in SUSPENDED/RESUMED state; resumeAt is kept only for RESUME
	public TransactionState(TransactionState.TxnStates txnStates, TransactionDetails transactionDetails, long resumeAt,
			MethodDetailsWrapper methodAtEntryState) {

		this.entryState = txnStates;
		this.transactionDetails = transactionDetails;
		this.queryFromIndex=-1;
		// Only RESUME keeps the timestamp. For SUSPEND or any other state the argument is dropped
		// and resumedAt stays 0, and suspendAt is set only through setSuspendAt.
		if(txnStates == TxnStates.RESUME)
			this.resumedAt=resumeAt;
		this.methodAtEntryState =methodAtEntryState;
	}

	public TransactionState.TxnStates getEntryState() {
		return entryState;
	}

	public void setEntryState(TransactionState.TxnStates entryState) {
		this.entryState = entryState;
	}

	public TxnStates getExitState() {
		return exitState;
	}

	public void setExitState(TxnStates exitState) {
		this.exitState = exitState;
	}

	public TransactionDetails getTransactionDetails() {
		return transactionDetails;
	}

	public void setTransactionDetails(TransactionDetails transactionDetails) {
		this.transactionDetails = transactionDetails;
	}

	public int getQueryFromIndex() {

		return queryFromIndex;
	}

	public void setQueryFromIndex(int queryFromIndex) {

		this.queryFromIndex = queryFromIndex;
	}

	public int getQueryToIndex() {

		return queryToIndex;
	}

	public void setQueryToIndex(int queryToIndex) {

		this.queryToIndex = queryToIndex;
	}

	public long getResumedAt() {
		return resumedAt;
	}

	public long getSuspendAt() {
		return suspendAt;
	}

	public void setSuspendAt(long suspendAt) {
		this.suspendAt = suspendAt;
	}

	/**
	 * Formats the entry method as package, dot, class, hash, method. For example, package com.a,
	 * class B and method run give "com.a.B#run". Returns null when no entry method was passed in.
	 */
	public String getMethodAtEntryState() {
		if(this.methodAtEntryState!=null)
		{
			return this.methodAtEntryState.getPackageName()+"."+this.methodAtEntryState.getClassName()+"#"+this.methodAtEntryState.getMethodName();
		}
		else
		{
			return null;
		}

	}

	/**
	 * Uses the same format as the entry method, and returns null until setMethodAtExitState is
	 * called.
	 */
	public String getMethodAtExitState() {
		if(this.methodAtExitState != null) {
			return this.methodAtExitState.getPackageName() + "." + this.methodAtExitState.getClassName() + "#"
					+ this.methodAtExitState.getMethodName();
		}
		else
		{
			return null;
		}


	}

	public void setMethodAtExitState(MethodDetailsWrapper methodAtExitState) {
		this.methodAtExitState = methodAtExitState;
	}
}
