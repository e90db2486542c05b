package com.zoho.commons.methodmonitor.client.insights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collector that tracks the top N queries by execution time.
 *
 * Maintains a priority queue of the slowest queries encountered during transaction processing.
 * Uses a min-heap to efficiently track only the top N queries by duration.
 *
 */
public class TopQueriesByTimeCollector implements QueryInsightCollector {
  private static final String INSIGHT_KEY = "topQueriesByTime";
  private static final int DEFAULT_TOP_COUNT = 10;

  private final int topCount;
  /**
   * Holds the query JSON objects themselves, ordered by queryDuration, shortest at the head.
   */
  private final PriorityQueue<JSONObject> topQueriesHeap;

  public TopQueriesByTimeCollector() {
    this(DEFAULT_TOP_COUNT);
  }

  public TopQueriesByTimeCollector(int topCount) {
    // topCount must be at least 1, since PriorityQueue rejects an initial capacity below 1. A
    // query without queryDuration makes the comparator throw JSONException.
    this.topCount = topCount;
    // Min-heap based on queryDuration - smallest at top for easy removal
    this.topQueriesHeap = new PriorityQueue<>(topCount, 
                                             Comparator.comparingLong(q -> q.getLong("queryDuration")));
  }

  @Override
  public void collect(JSONObject queryJsonObj, RequestInfo requestInfo) {

    this.topQueriesHeap.offer(queryJsonObj);

    // Keep only top N queries
    if (this.topQueriesHeap.size() > topCount) {
      // Example: with topCount 10, the 11th offer leaves 11 entries and the shortest of them is
      // evicted; among equal durations, which one is evicted is not defined.
      this.topQueriesHeap.poll(); // Remove the smallest (fastest) query
    }
  }

  @Override
  public JSONArray getInsight() {
    // Sorts a copy longest first; the heap itself is left unchanged.
    List<JSONObject> topQueries = new ArrayList<>(this.topQueriesHeap);
    topQueries.sort((q1, q2) -> Long.compare(
            q2.getLong("queryDuration"),
            q1.getLong("queryDuration")
    ));

    JSONArray topQueriesArray = new JSONArray();
    for (JSONObject queryJson : topQueries) {
      topQueriesArray.put(queryJson);
    }

    return topQueriesArray;
  }

  @Override
  public String getInsightKey() {
    return INSIGHT_KEY;
  }

  @Override
  public void reset() {
    this.topQueriesHeap.clear();
  }
}
