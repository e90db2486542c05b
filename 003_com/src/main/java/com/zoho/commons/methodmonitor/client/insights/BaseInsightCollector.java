package com.zoho.commons.methodmonitor.client.insights;

import org.json.JSONArray;

public interface BaseInsightCollector {
  /**
   * Returns this collector's result; InsightsManager puts it under getInsightKey().
   */
  JSONArray getInsight();

  /**
   * Returns the key under which this insight should be added to the JSON output.
   * Examples: "topQueriesByTime", "duplicateQueries", "emptyTransactions"
   */
  String getInsightKey();

  void reset();
}
