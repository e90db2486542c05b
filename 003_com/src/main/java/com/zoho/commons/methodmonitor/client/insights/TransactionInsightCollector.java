package com.zoho.commons.methodmonitor.client.insights;

import org.json.JSONObject;

/**
 * Interface for transaction-based insight collectors.
 * These collectors process transaction information and generate insights.
 */
public interface TransactionInsightCollector extends BaseInsightCollector {
  
  /**
   * Called when transaction starts.
   */
  void onTransactionStart();
  
  /**
   * Called when transaction ends.
   *
   * @param transactionObject the transaction JSON object
   */
  void onTransactionEnd(JSONObject transactionObject);
}
