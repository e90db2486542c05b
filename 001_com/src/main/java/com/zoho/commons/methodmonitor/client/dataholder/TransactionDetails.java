/*
 * Holds one transaction's id, start time, duration and the ordered list of its queries, where each
 * query's list position is the index that addQueryDetails returns.
 */
package com.zoho.commons.methodmonitor.client.dataholder;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetails {
    private long transactionDurationInNanos;
    private Long startTime;
    private long txId;
    private List<QueryDetail> queryDetails;

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public long getTransactionDurationInNanos() {
        return transactionDurationInNanos;
    }

    public void setTransactionDurationInNanos(long transactionDurationInNanos) {
        // Takes an end timestamp and stores end minus start, so start 1000 and end 4500 store
        // 3500. The start time must be set first, because a null Long fails on unboxing.
        this.transactionDurationInNanos = transactionDurationInNanos - getStartTime();
    }

    public List<QueryDetail> getQueryDetails() {
        return queryDetails;
    }

    public void setQueryDetails(List queryDetails) {
        this.queryDetails = queryDetails;
    }
    
    public int addQueryDetails(QueryDetail queryDetail) {
      // The list is made on the first add, and the returned value is the new entry's position, 0
      // for the first query.
      if(queryDetails==null){
          queryDetails = new ArrayList<QueryDetail>();
      }
      queryDetails.add(queryDetail);
      return queryDetails.size()-1;
  }
    
    public int  getFromIndexForTxnState() {
        // Gives the index the next added query will receive: 0 with no list yet, 2 after two adds.
        if(queryDetails==null){
            return 0;
        }
        return queryDetails.size();
    }

    public long getTxId() {
        return txId;
    }

    public void setTxId(long txId) {
        this.txId = txId;
    }
}
