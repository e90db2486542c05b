package com.zoho.commons.methodmonitor.client.consumer;

import org.json.JSONObject;

/**
 * MMOutputData is a thin data holder that carries the request's analysis data
 * to the MMConsumerHandler. It contains request metadata and pass-through JSON
 * objects for method tree, query tree, and insights.
 *
 * The dispatcher should NOT interpret the content of these JSON objects.
 * It simply builds this object and delegates to the registered handler.
 *
 * @see MMConsumerHandler
 */
public class MMOutputData {

    /**
     * The JSON objects are kept as passed, so edits the caller makes to them after construction
     * are seen by the handler.
     */
    private final String requestUri;
    private final JSONObject insights;
    private final JSONObject methodTree;
    private final JSONObject queryTree;
    /**
     * The time fields use different units: responseTimeMs is milliseconds as a double,
     * totalSqlTimeNanos is nanoseconds, so 3 ms of SQL appears as 3000000.
     */
    private final double responseTimeMs;
    private final long queryCount;
    private final long totalSqlTimeNanos;
    private final int txnCount;

    /**
     * Constructor for MMOutputData.
     *
     * @param requestUri The request URI
     * @param insights The pre-computed insights JSON (pass-through from queryInsights)
     * @param methodTree The method tree JSON (maybe null if handler doesn't require it)
     * @param queryTree The query tree JSON without insights (maybe null if handler doesn't require it)
     * @param responseTimeMs The request response time in milliseconds
     * @param queryCount The total number of SQL queries executed
     * @param totalSqlTimeNanos The total SQL execution time in nanoseconds
     * @param txnCount The number of transactions
     */
    public MMOutputData(String requestUri, JSONObject insights, JSONObject methodTree, JSONObject queryTree,
                        double responseTimeMs, long queryCount, long totalSqlTimeNanos, int txnCount) {
        // No argument is checked; the URI and any of the JSON objects may be null, and handlers
        // must allow for that.
        this.requestUri = requestUri;
        this.insights = insights;
        this.methodTree = methodTree;
        this.queryTree = queryTree;
        this.responseTimeMs = responseTimeMs;
        this.queryCount = queryCount;
        this.totalSqlTimeNanos = totalSqlTimeNanos;
        this.txnCount = txnCount;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public JSONObject getInsights() {
        return insights;
    }

    public JSONObject getMethodTree() {
        return methodTree;
    }

    public JSONObject getQueryTree() {
        return queryTree;
    }

    public double getResponseTimeMs() {
        return responseTimeMs;
    }

    public long getQueryCount() {
        return queryCount;
    }

    public long getTotalSqlTimeNanos() {
        return totalSqlTimeNanos;
    }

    public int getTxnCount() {
        return txnCount;
    }
}
