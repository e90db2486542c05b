package com.zoho.commons.methodmonitor.client.insights;

import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collector that identifies transactions that don't execute any database queries.
 *
 * <p>Suspended transactions are never recorded. A suspended transaction that had queries
 * is tracked so that its later executions are not reported as empty.</p>
 *
 * <p>Output format:</p>
 * <pre>
 * {
 *   "emptyTransactions": [
 *     { transaction details without QueryDetails field },
 *   ]
 * }
 * </pre>
 */
public class EmptyTransactionCollector implements TransactionInsightCollector {
  private static final String INSIGHT_KEY = "emptyTransactions";
  /**
   * Holds the transaction objects themselves; reset() swaps in a new array, so arrays already
   * returned keep their entries.
   */
  private JSONArray emptyTransactionsArray;
  
  // Track suspended transactions that had queries, so their later executions are skipped
  private Set<Integer> nonEmptySuspendedTxns;

  public EmptyTransactionCollector() {
    this.emptyTransactionsArray = new JSONArray();
    // Transactions are identified by txnNumber alone.
    this.nonEmptySuspendedTxns = new HashSet<>();
  }

  @Override
  public void onTransactionStart() {
    // No action needed on transaction start
  }

  /**
   * Example: txn 7 ends as SUSPEND with QueryDetails, so it is tracked; its next end is skipped,
   * and tracking stops once it ends in a non-suspend state.
   */
  @Override
  public void onTransactionEnd(JSONObject transactionObject) {
    // Check if we've seen this transaction before
    if (nonEmptySuspendedTxns.contains(transactionObject.getInt("txnNumber"))) {
 
        // If transaction is no longer suspended, remove from tracking
        if (transactionObject.getInt("exitState") != TransactionState.TxnStates.SUSPEND.getTxnStateAsInt()) {
          nonEmptySuspendedTxns.remove(transactionObject.getInt("txnNumber"));
        }
        // Tracked transactions are never reported, even when this end has no QueryDetails.
        return;
    }
    
    // If this is a suspended transaction
    if (transactionObject.getInt("exitState") == TransactionState.TxnStates.SUSPEND.getTxnStateAsInt()) {
      // If it has queries, track it for future executions
      if (transactionObject.has("QueryDetails")) {
        // A suspended transaction without QueryDetails is not tracked, so a later empty,
        // non-suspended end of it is reported.
        nonEmptySuspendedTxns.add(transactionObject.getInt("txnNumber"));
      }
      // Don't add suspended transactions to emptyTransactionsArray
      return;
    }
  

    // Only add non-suspended empty transactions
    if (!transactionObject.has("QueryDetails")) {
      // Add the empty transaction to the array (without QueryDetails field)
      emptyTransactionsArray.put(transactionObject);
    }
  }

  @Override
  public JSONArray getInsight() {
    return emptyTransactionsArray;
  }

  @Override
  public String getInsightKey() {
    return INSIGHT_KEY;
  }

  @Override
  public void reset() {
    emptyTransactionsArray = new JSONArray();
  }
}
