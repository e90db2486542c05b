/*
 * Carries one transaction's start time, id, duration and the list of queries run in it. The
 * TransactionState for its begin and the one for each resumed phase share this same object.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetails {

   private long transactionDurationInNanos;
   private Long startTime;
   private long txId;
   private List<QueryDetails> queryDetails;

   public Long getStartTime() {
      return this.startTime;
   }

   public void setStartTime( Long startTime ) {
      this.startTime = startTime;
   }

   public long getTransactionDurationInNanos() {
      return this.transactionDurationInNanos;
   }

   /**
    * Takes the end timestamp and stores end minus start, so startTime must be set first; a null
    * startTime fails when it is unboxed.
    */
   public void setTransactionDurationInNanos( long transactionDurationInNanos ) {
      this.transactionDurationInNanos = transactionDurationInNanos - getStartTime();
   }

   public List<QueryDetails> getQueryDetails() {
      return this.queryDetails;
   }

   public void setQueryDetails(List queryDetails) {
      this.queryDetails = queryDetails;
   }

   /**
    * Creates the list on first use and returns the new query's index, which QueryMonitor stores as
    * the state's to index.
    */
   public int addQueryDetails(QueryDetails queryDetails) {

      if ( this.queryDetails == null ) {
         this.queryDetails = new ArrayList<QueryDetails>();
      }

      this.queryDetails.add( queryDetails );
      return this.queryDetails.size() - 1;
   }

   /**
    * Returns the index the next added query will take: 0 when there is no list, otherwise the list
    * size.
    */
   public int getFromIndexForTxnState() {

      if( queryDetails == null ) {
         return 0;
      } else {
         return queryDetails.size();
      }

   }

   public long getTxId() {
      return txId;
   }

   public void setTxId(long txId) {
      this.txId = txId;
   }

}
