package com.zoho.commons.methodmonitor.client.insights;

import com.zoho.commons.methodmonitor.client.dataholder.DuplicateQueryInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collector for duplicate queries.
 *
 * Identifies queries that are executed multiple times.
 * Maintains a map of unique queries and tracks their execution details.
 *
 * Only queries that {@link DuplicateQueryInfo#isDuplicate()} reports as duplicates
 * are included in the insights.
 * Uses {@link DuplicateQueryInfo} data holder to aggregate execution details.
 *
 * @see DuplicateQueryInfo
 */
public class DuplicateQueryCollector implements QueryInsightCollector {
  private static final String INSIGHT_KEY = "duplicateQueries";
  /**
   * Holds every distinct query, including single executions; isDuplicate() decides what is
   * reported.
   */
  private final Map<String, DuplicateQueryInfo> duplicateQueryMap;

  public DuplicateQueryCollector() {
    this.duplicateQueryMap = new HashMap<>();
  }

  @Override
  public void collect(JSONObject queryJsonObj, RequestInfo requestInfo) {
    // getString and getLong throw JSONException when the key is absent; the exception propagates,
    // and collectors later in InsightsManager's list do not see this query.
    String queryString = queryJsonObj.getString("queryString");
    long duration = queryJsonObj.getLong("queryDuration");
    String methodName = queryJsonObj.optString("methodName", null);

    DuplicateQueryInfo info = duplicateQueryMap.get(queryString);
    if (info == null) {
      duplicateQueryMap.put(queryString, new DuplicateQueryInfo(queryString, duration, methodName));
    } else {
      info.recordOccurrence(duration, methodName);
    }
  }

  @Override
  public JSONArray getInsight() {
    JSONArray duplicateQueriesArray = new JSONArray();

    for (DuplicateQueryInfo info : duplicateQueryMap.values()) {
      if (info.isDuplicate()) {
        duplicateQueriesArray.put(info.toJSONObject());
      }
    }

    return duplicateQueriesArray;
  }

  @Override
  public String getInsightKey() {
    return INSIGHT_KEY;
  }

  @Override
  public void reset() {
    duplicateQueryMap.clear();
  }
  
  /**
   * Gets the count of duplicate queries found.
   */
  public int getDuplicateQueryCount() {
    // Counts the same entries that getInsight() emits, so this equals that array's length.
    int count = 0;
    for (DuplicateQueryInfo info : duplicateQueryMap.values()) {
      if (info.isDuplicate()) {
        count++;
      }
    }
    return count;
  }
}
