/*
 * Records one stretch of a transaction as seen at method boundaries: the state and method at
 * entry, the state and method at exit, a from/to range of query indexes, and suspend and resume
 * timestamps, all tied to a TransactionDetails whose query list the indexes point into. Both
 * constructors set only the entry side. The exit state, exit method, range and suspend time arrive
 * later through setters.
 */
package com.zoho.commons.methodmonitor.client.dataholder;

public class TransactionState {
    private TxnStates entryState;
    private TxnStates exitState;
    private TransactionDetails transactionDetails;
    
    private int queryFromIndex;
    private int queryToIndex;
    
    private long suspendAt;
    private long resumedAt;
    
    private MethodDetailsWrapper methodAtEntryState;
    private MethodDetailsWrapper methodAtExitState;
    
    public TransactionState(TxnStates txnStates, TransactionDetails transactionDetails, MethodDetailsWrapper methodAtEntryState) {
        this.entryState = txnStates;
        this.transactionDetails = transactionDetails;
        // -1 marks that no start index has been recorded yet, since 0 is a valid first position.
        this.queryFromIndex = -1;
        this.methodAtEntryState = methodAtEntryState;
    }
    
    public TransactionState(TxnStates txnStates, TransactionDetails transactionDetails, long resumedAt, MethodDetailsWrapper methodAtEntryState) {
        this.entryState = txnStates;
        this.transactionDetails = transactionDetails;
        this.queryFromIndex = -1;
        
        // resumedAt is kept only for RESUME, so any other state leaves it at 0, and no setter
        // changes it later.
        if(txnStates==TxnStates.RESUME){
            this.resumedAt = resumedAt;
        }
        
        this.methodAtEntryState = methodAtEntryState;
    }

    public TxnStates getEntryState() {
        return entryState;
    }

    public void setEntryState(TxnStates entryState) {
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
    
    public String getMethodAtEntryState(){
        if(methodAtEntryState!=null){
            // Same "package.Class#method" form as QueryDetail; returns null when no entry method
            // was given.
            return methodAtEntryState.getPackageName()+"."+methodAtEntryState.getClassName()+"#"+methodAtEntryState.getMethodName();
        }
        return null;
    }
    
    public String getMethodAtExitState(){
        if(methodAtExitState!=null){
            return methodAtExitState.getPackageName()+"."+methodAtExitState.getClassName()+"#"+methodAtExitState.getMethodName();
        }
        return null;
    }

    public void setMethodAtExitState(MethodDetailsWrapper methodAtExitState) {
        this.methodAtExitState = methodAtExitState;
    }
    
    public static enum TxnStates{
        BEGIN(1),
        RESUME(2),
        COMMIT(3),
        ROLLBACK(4),
        SUSPEND(5)
        ;
        
        /**
         * Fixed codes 1 to 5, separate from ordinal, which would run 0 to 4 and shift if the
         * constants were reordered.
         */
        private int txnStateAsInt;
        private TxnStates(int txnStateAsInt) {
            this.txnStateAsInt = txnStateAsInt;
        }
        
        public int getTxnStateAsInt() {
            return txnStateAsInt;
        }
    }
}
