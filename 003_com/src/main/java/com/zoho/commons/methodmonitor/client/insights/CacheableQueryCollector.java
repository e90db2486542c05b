package com.zoho.commons.methodmonitor.client.insights;

import com.zoho.commons.methodmonitor.client.TableCacheabilityValidator;
import com.zoho.commons.methodmonitor.client.dataholder.DuplicateQueryInfo;
import com.zoho.duk.shade.jsqlparser.util.TablesNamesFinder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collector for cacheable queries.
 *
 * Identifies queries that:
 * 1. Belong to a live request
 * 2. Are SELECT queries
 * 3. Query only cacheable tables
 *
 * Aggregation:
 * - Groups queries by exact query string
 * - Records each execution's duration and calling method
 * - Uses {@link DuplicateQueryInfo} data holder for aggregation
 *
 * Uses JSqlParser to extract table names and {@link TableCacheabilityValidator}
 * to check them.
 *
 * @see DuplicateQueryInfo
 * @see TableCacheabilityValidator
 */
public class CacheableQueryCollector implements QueryInsightCollector {
  private static final Logger LOGGER = Logger.getLogger(CacheableQueryCollector.class.getName());
  private static final String INSIGHT_KEY = "cacheableQueries";
  private static final String SELECT_OPERATION = "SELECT";
  /**
   * Keyed by the exact query string, so queries that differ only in spacing or literal values are
   * aggregated separately.
   */
  private final Map<String, DuplicateQueryInfo> cacheableQueryMap;

  // Queries issued from methods in this package are skipped
  private static final String METAOBJECT_PACKAGE_PREFIX = "com.zoho.creator.metaobject";

  public CacheableQueryCollector() {
    this.cacheableQueryMap = new HashMap<>();
  }

  @Override
  public void collect(JSONObject queryJsonObj, RequestInfo requestInfo) {
    // Skip non-live requests
    if (!requestInfo.isLiveRequest()) {
      return;
    }
    
    // Skip non-SELECT queries
    String operationType = queryJsonObj.optString("operationType", "");
    // Case-insensitive check; operationType is set by InsightsManager before collectors run, and a
    // missing value becomes empty and is skipped.
    if (!SELECT_OPERATION.equalsIgnoreCase(operationType)) {
      return;
    }

    // Skip null/empty queries
    String queryString = queryJsonObj.optString("queryString", "");
    if (queryString.isEmpty()) {
      return;
    }

    // Skip metaobject package queries
    String methodName = queryJsonObj.optString("methodName", null);
    // A null methodName passes this check and is recorded as null.
    if (methodName != null && methodName.startsWith(METAOBJECT_PACKAGE_PREFIX)) {
      return;
    }

    // Parse and validation failures are logged at INFO and the query is dropped; nothing
    // propagates to the caller.
    try {
      // Extract table names from query
      Set<String> tableNames = extractTableNames(queryString);

      // Skip queries with no tables
      if (tableNames.isEmpty()) {
        return;
      }

      // Check if query is cacheable
      TableCacheabilityValidator validator = TableCacheabilityValidator.getInstance();

      // Backticks are stripped from table names before this check, so `orders` and orders are one
      // table. Without a validator instance nothing is recorded.
      if (validator != null && validator.isCacheable(tableNames)) {

        // Query is cacheable - add to map
        long duration = queryJsonObj.optLong("queryDuration", 0L);
        // A missing queryDuration counts as 0. The first execution creates the entry and later
        // ones are added to it.
        DuplicateQueryInfo info = cacheableQueryMap.get(queryString);
        if (info == null) {
          cacheableQueryMap.put(queryString, new DuplicateQueryInfo(queryString, duration, methodName));
        } else {
          info.recordOccurrence(duration, methodName);
        }
      }
    } catch (Exception e) {
      // Failed to parse query or other issue - log and skip
      LOGGER.log(Level.INFO, "Failed to parse query for cache analysis", e);
    }
  }

  /**
   * Extracts table names from a SQL query using JSqlParser.
   *
   * @param queryString SQL query string
   * @return Set of table names (without backticks)
   * @throws Exception if the query cannot be parsed
   */
  private Set<String> extractTableNames(String queryString) throws Exception {
    // Use TablesNamesFinder to extract table names
      return TablesNamesFinder.findTables(queryString).stream()
              .map(tableName -> tableName.replace("`", ""))
              .collect(Collectors.toSet());
  }

  @Override
  public JSONArray getInsight() {
    JSONArray cacheableQueriesArray = new JSONArray();

    // Reports every recorded cacheable query, including ones run only once; order follows HashMap
    // iteration.
    for (DuplicateQueryInfo info : cacheableQueryMap.values()) {
      cacheableQueriesArray.put(info.toJSONObject());
    }

    return cacheableQueriesArray;
  }

  @Override
  public String getInsightKey() {
    return INSIGHT_KEY;
  }

  @Override
  public void reset() {
    cacheableQueryMap.clear();
  }
}
