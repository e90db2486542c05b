package com.zoho.commons.methodmonitor.client.insights;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collector that gathers transactions which execute only SELECT queries and no other operations.
 *
 * <p>This insight identifies transactions that:</p>
 * <ul>
 *   <li>Execute one or more SELECT queries</li>
 *   <li>Do NOT execute any UPDATE, DELETE, INSERT, or other non-SELECT queries</li>
 * </ul>
 *
 * <p>The collector stores these transactions in an array of JSONObject but excludes
 * the "QueryDetails" property entirely. Instead, it adds a "queryCount" property
 * holding the number of entries in "QueryDetails".</p>
 *
 * <p>Output format:</p>
 * <pre>
 * {
 *   "selectOnlyTransactions": [
 *     {
 *       ...other transaction properties...,
 *       "queryCount": 1
 *     }
 *   ]
 * }
 * </pre>
 *
 * <p><b>Thread Safety:</b> This collector is NOT thread-safe.</p>
 */
public class SelectOnlyTransactionCollector implements QueryAwareTransactionCollector {
  private static final String INSIGHT_KEY = "selectOnlyTransactions";

  /**
   * Stack to track state across nested transactions.
   * Each entry represents one transaction level.
   */
  private final Deque<TransactionState> transactionStateStack;

  private JSONArray selectOnlyTransactions;

  /**
   * Tracks whether a transaction has non-SELECT queries.
   * Used internally to determine if transaction is "select-only".
   */
  private static class TransactionState {
    /**
     * null means no query seen yet, FALSE means only SELECTs so far, and TRUE means at least one
     * non-SELECT; TRUE never reverts.
     */
    private Boolean hasNonSelectQueries = null;

    public Boolean hasNonSelectQuery() {
      return hasNonSelectQueries;
    }

    public void recordQuery(boolean isSelectQuery) {
      if (Boolean.TRUE.equals(hasNonSelectQueries)) {
        return; // Already found non-SELECT, no need to check further
      }
      hasNonSelectQueries = !isSelectQuery;
    }
  }

  public SelectOnlyTransactionCollector() {
    // The top of the stack is the innermost open transaction; queries count toward it only, not
    // toward enclosing transactions.
    this.transactionStateStack = new ArrayDeque<>();
    this.selectOnlyTransactions = new JSONArray();
  }

  @Override
  public void onTransactionStart() {
    // Push new transaction state for this transaction
    transactionStateStack.push(new TransactionState());
  }

  /**
   * Processes each query during transaction execution to track if it's SELECT-only.
   * This is called BEFORE transaction ends (during query collection), unlike
   * onTransactionEnd() which gets the complete transaction data.
   */
  @Override
  public void onQueryCollect(JSONObject queryJsonObj) {
    // Get current transaction state from top of stack
    if (!transactionStateStack.isEmpty()) {
      // Queries arriving while no transaction is open are ignored.
      TransactionState state = transactionStateStack.peek();

      /*
       * Once we find non-SELECT query, stop checking
       */
      if (state.hasNonSelectQuery() != null && state.hasNonSelectQuery()) {
        return;
      }

      /*
       * Get operationType from queryJsonObj (already added by InsightsManager.collectQueryInsight())
       */
      String operationType = queryJsonObj.optString("operationType", null);

      // Exact, case-sensitive match, unlike CacheableQueryCollector; a missing operationType
      // counts as non-SELECT.
      state.recordQuery("SELECT".equals(operationType));
    }
  }

  @Override
  public void onTransactionEnd(JSONObject transactionObject) {
    // Pop state from stack for completed transaction
    if (!transactionStateStack.isEmpty()) {
        // Pops even when the transaction is not reported, keeping the stack aligned with starts;
        // an end with no open start is ignored.
        TransactionState state = transactionStateStack.pop();

      boolean hasQueries = transactionObject.has("QueryDetails");

      // Only consider transactions with at least one query
      if (hasQueries && Boolean.FALSE.equals(state.hasNonSelectQuery())) {
        /*
         * Build a new JSON object by copying all properties from the original
         * transaction object, except "QueryDetails" which we replace with queryCount
         */
        JSONObject selectOnlyTxn = new JSONObject();

        for (String key : transactionObject.keySet()) {
          if ("QueryDetails".equals(key)) {
            // queryCount is the QueryDetails array length, e.g. 3 entries give queryCount 3; the
            // other values are put as the same objects, not deep-copied.
            selectOnlyTxn.put("queryCount", transactionObject.getJSONArray(key).length());
          } else {
            selectOnlyTxn.put(key, transactionObject.get(key));
          }
        }

        selectOnlyTransactions.put(selectOnlyTxn);
      }
    }
  }

  @Override
  public JSONArray getInsight() {
      return selectOnlyTransactions;
  }

  @Override
  public String getInsightKey() {
    return INSIGHT_KEY;
  }

  @Override
  public void reset() {
    this.selectOnlyTransactions = new JSONArray();
    // Clearing the stack drops open transactions, so their later ends find no state and are
    // ignored.
    this.transactionStateStack.clear();
  }
}
