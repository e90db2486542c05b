package com.zoho.commons.methodmonitor.client.insights;

import org.json.JSONObject;

/**
 * Interface for transaction collectors that need query-level insights.
 *
 * <p><b>Lifecycle:</b></p>
 * <ol>
 *   <li>{@link #onTransactionStart()} - Called when transaction begins</li>
 *   <li>{@link #onQueryCollect(JSONObject)} - Called for each query collected (repeatedly throughout transaction)</li>
 *   <li>{@link #onTransactionEnd(JSONObject)} - Called when transaction ends with complete transaction data</li>
 * </ol>
 */
public interface QueryAwareTransactionCollector extends TransactionInsightCollector {
  /**
   * Callback when a query is collected.
   *
   * <p>Called by InsightsManager.collectQueryInsight() for query-aware collectors.
   * Allows collectors to track query-level metrics during transaction execution.</p>
   *
   * @param queryJsonObj the query being collected
   */
  void onQueryCollect(JSONObject queryJsonObj);
}
