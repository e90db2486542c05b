package com.zoho.commons.methodmonitor.client.insights;

import com.google.common.base.Preconditions;
import com.mysql.cj.QueryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class InsightsManager {

  /**
   * Each manager creates its own collectors; this list order is the order in which each query is
   * processed.
   */
  private final List<QueryInsightCollector> queryCollectors = List
          .of(new TopQueriesByTimeCollector(), new DuplicateQueryCollector(), new CacheableQueryCollector());

  /**
   * Transaction insight collectors:
   * All collectors notified on transaction start and end
   */
  private final List<TransactionInsightCollector> transactionInsightCollectors =
          List.of(new EmptyTransactionCollector(), new SelectOnlyTransactionCollector());

  /**
   * Query-aware transaction insight collectors:
   * Subset of transaction collectors that need access to each query to accumulate
   * query-specific information as queries execute
   */
  private final List<QueryAwareTransactionCollector> queryAwareTransactionCollectors;

  private final RequestInfo requestInfo;

  /**
   * Creates a new InsightsManager with the given request information.
   *
   * <p>The RequestInfo is mandatory and provides context for insights processing,
   * including live request detection.</p>
   *
   * @param requestInfo the request information containing context about the current execution
   * @throws IllegalArgumentException if requestInfo is null
   */
  public InsightsManager(RequestInfo requestInfo) {
      // Every collect() call receives this object, so it must be non-null.
      Preconditions.checkArgument(Objects.nonNull(requestInfo), "RequestInfo cannot be null");
      this.requestInfo = requestInfo;
    // Filter transaction collectors to find which ones are query-aware
    List<QueryAwareTransactionCollector> tempList = new ArrayList<>();
    // The query-aware list holds the same instances as transactionInsightCollectors, so one object
    // sees start, each query and end.
    for (TransactionInsightCollector collector : transactionInsightCollectors) {
      if (collector instanceof QueryAwareTransactionCollector) {
        tempList.add((QueryAwareTransactionCollector) collector);
      }
    }
    this.queryAwareTransactionCollectors = tempList;
  }

  /**
   * Called when transaction starts.
   *
   * <p>Notifies all registered transaction collectors that a new transaction has begun.</p>
   */
  public void startTransactionInsight() {
    for (TransactionInsightCollector collector : transactionInsightCollectors) {
      collector.onTransactionStart();
    }
  }

  /**
   * Collects query for insights processing.
   *
   * <p>Adds operationType to queryJsonObj and routes query to appropriate collectors.
   * Operation type is determined using MySQL Connector/J's QueryInfo.getStatementKeyword().
   * Stores operationType in queryJsonObj so transaction collectors can access it.</p>
   *
   * @param queryJsonObj the query JSON object (with operationType added)
   */
  public void collectQueryInsight(JSONObject queryJsonObj) {
    /*
     * Add operationType to queryJsonObj BEFORE any collector processing.
     * Extract query string from queryJsonObj (single source of truth).
     */
    String queryString = queryJsonObj.optString("queryString", "");
    // Must be set before any collector runs: CacheableQueryCollector and
    // SelectOnlyTransactionCollector read operationType from this object. Any existing value is
    // overwritten, and a missing queryString is classified as empty.
    String operationType = QueryInfo.getStatementKeyword(queryString, false);
    queryJsonObj.put("operationType", operationType);

    /*
     * Check if query should be skipped from regular query insights processing.
     * Whitelisted queries (e.g., cache queries) are excluded from query collectors.
     * Note: Transaction-aware collectors still receive these queries to maintain consistency.
     */
    if (!QueryWhitelistFilter.shouldSkip(queryString, operationType)) {
      // Add query to query-based insight collectors for analysis
      for (QueryInsightCollector collector : queryCollectors) {
        // Whitelisted queries reach no query collector. A collector that throws stops the
        // remaining ones and the transaction callbacks below for this query.
        collector.collect(queryJsonObj, requestInfo);
      }
    }

    /*
     * Always process for transaction-aware collectors (regular + whitelisted queries).
     * This ensures transaction state consistency regardless of whitelisting.
     */
    for (QueryAwareTransactionCollector collector : queryAwareTransactionCollectors) {
      // Runs for every query, whitelisted or not, so the transaction state sees all of its
      // queries.
      collector.onQueryCollect(queryJsonObj);
    }
  }

  /**
   * Called when transaction ends.
   *
   * <p>Notifies all registered transaction collectors that the current transaction has completed.</p>
   *
   * @param transactionObject the transaction JSON object
   */
  public void endTransactionInsight(JSONObject transactionObject) {
    // Must pair with startTransactionInsight(); SelectOnlyTransactionCollector pops its state
    // stack here.
    for (TransactionInsightCollector collector : transactionInsightCollectors) {
      collector.onTransactionEnd(transactionObject);
    }
  }

  /**
   * Builds insights JSON from all query collectors and transaction collectors.
   *
   * <p>Each collector's insight is put under its insight key.</p>
   *
   * @return JSON object containing all insights (both query-based and transaction-based)
   */
  public JSONObject buildInsightsJson() {
    JSONObject queryInsights = new JSONObject();

    /*
     * Add insights from query-based collectors
     */
    for (QueryInsightCollector collector : queryCollectors) {
      // Keys come from each collector; an equal key would overwrite an earlier entry.
      queryInsights.put(collector.getInsightKey(), collector.getInsight());
    }

    /*
     * Add insights from transaction-based collectors
     */
    for (TransactionInsightCollector collector : transactionInsightCollectors) {
      queryInsights.put(collector.getInsightKey(), collector.getInsight());
    }
    return queryInsights;
  }

  /**
   * Gets the request information associated with this insights manager.
   * 
   * @return the RequestInfo for this manager
   */
  public RequestInfo getRequestInfo() {
    return requestInfo;
  }

  /**
   * Resets all collectors to their initial state.
   */
  public void reset() {
    // Reset query-based collectors
    for (QueryInsightCollector collector : queryCollectors) {
      // requestInfo is kept; only collected data is cleared.
      collector.reset();
    }

    // Reset transaction-based collectors
    for (TransactionInsightCollector collector : transactionInsightCollectors) {
      collector.reset();
    }
  }
}
