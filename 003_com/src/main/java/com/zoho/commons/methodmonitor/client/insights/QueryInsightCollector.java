package com.zoho.commons.methodmonitor.client.insights;

import org.json.JSONObject;

/**
 * Interface for query-based insight collectors.
 * These collectors process individual query information and generate insights.
 */
public interface QueryInsightCollector extends BaseInsightCollector {
  /**
   * Called once per query that QueryWhitelistFilter does not skip; requestInfo is never null here.
   */
  void collect(JSONObject queryJsonObj, RequestInfo requestInfo);
}
