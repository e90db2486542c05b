package com.zoho.commons.methodmonitor.client.dataholder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * DuplicateQueryInfo is a mutable data holder that records details about a duplicate query.
 * A query is considered duplicate when it appears 2 or more times in a single request.
 * 
 * It accumulates occurrence data via recordOccurrence()
 * and serializes to JSONObject via toJSONObject() when writing the query insights output.
 * 
 * Fields tracked:
 * - queryString: The SQL query string
 * - count: Number of times this query appeared in the request
 * - totalDuration: Sum of all execution durations in nanoseconds
 * - minDuration: Fastest execution in nanoseconds
 * - maxDuration: Slowest execution in nanoseconds
 * - methodOccurrenceMap: Method name to occurrence count, providing source/origin attribution
 * 
 * Not thread safe - designed for sequential single-request processing.
 */
public class DuplicateQueryInfo {

    private final String queryString;
    private int count;
    private long totalDuration;
    private long minDuration;
    private long maxDuration;
    private final Map<String, Integer> methodOccurrenceMap;

    /**
     * Constructor to create DuplicateQueryInfo with initial occurrence data.
     *
     * @param queryString The query string
     * @param duration The initial duration in nanoseconds
     * @param methodName The method name where the query was executed (maybe null)
     */
    public DuplicateQueryInfo(String queryString, long duration, String methodName) {
        this.queryString = queryString;
        // The constructor counts the first execution, so an instance is not a duplicate until
        // recordOccurrence has run once.
        this.count = 1;
        this.totalDuration = duration;
        this.minDuration = duration;
        this.maxDuration = duration;
        this.methodOccurrenceMap = new HashMap<>();
        // Occurrences without a method name are counted but not attributed, so the breakdown can
        // total less than count: three runs, one without a name, give a breakdown summing to 2.
        if (methodName != null) {
            this.methodOccurrenceMap.put(methodName, 1);
        }
    }

    /**
     * Records a subsequent occurrence of this duplicate query, updating all tracked statistics.
     * The method breakdown is only updated when a method name is given.
     *
     * @param duration The duration of this occurrence in nanoseconds
     * @param methodName The method name where this occurrence happened (maybe null)
     */
    public void recordOccurrence(long duration, String methodName) {
        this.count++;
        this.totalDuration += duration;
        // Min and max both start from the first duration, so they always reflect a real execution.
        this.minDuration = Math.min(this.minDuration, duration);
        this.maxDuration = Math.max(this.maxDuration, duration);
        if (methodName != null) {
            methodOccurrenceMap.merge(methodName, 1, Integer::sum);
        }
    }

    /**
     * Checks if the query is duplicate based on current count.
     *
     * @return true if count is 2 or greater, false otherwise
     */
    public boolean isDuplicate() {
        return this.count >= 2;
    }

    public int getCount() {
        return count;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public long getAverageDuration() {
        // Integer division truncates: a total of 10 ns over 3 runs gives 3.
        return count > 0 ? totalDuration / count : 0;
    }

    public long getMinDuration() {
        return minDuration;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public Map<String, Integer> getMethodOccurrenceMap() {
        // This is the live map, so changes made through it alter later counts and the JSON output.
        return methodOccurrenceMap;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Serializes this DuplicateQueryInfo to a JSONObject.
     * Includes query string, occurrence statistics, and method breakdown map.
     *
     * @return JSONObject representation of this DuplicateQueryInfo
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("queryString", queryString);
        json.put("count", count);
        json.put("totalDuration", totalDuration);
        json.put("avgDuration", getAverageDuration());
        json.put("minDuration", minDuration);
        json.put("maxDuration", maxDuration);
        // The methodBreakdown key is left out entirely when no method name was ever recorded.
        if (!methodOccurrenceMap.isEmpty()) {
            json.put("methodBreakdown", new JSONObject(methodOccurrenceMap));
        }
        return json;
    }
}
