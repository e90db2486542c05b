/*
 * Holds one method's counters in a call tree: call count, accumulated call time, query count and
 * SQL time. It also holds child nodes keyed by the called method. AdminToolMode starts its JSON
 * build from these nodes in the root map.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.ArrayList;
import java.util.HashMap;

public class InvocationMetrics {

	private MethodDetailsWrapper methodObj;
	/**
	 * Starts at 1 because a node stands for a method that has already been called once.
	 */
	private int callCount = 1;
	private long callDurationInNanos = 0L;
	private Long startTime;
	private int queryCount;
	private long sqlTimeInNanos;
    private HashMap<MethodDetailsWrapper, InvocationMetrics> childmethodDetailsvsMetrics = new HashMap<MethodDetailsWrapper, InvocationMetrics>();

    public double getCallDuration() {
        return callDurationInNanos;
    }

    public void setCallDuration(long callDuration) {
        // Adds rather than replaces: durations of 3 and 5 give a total of 8 nanoseconds.
        this.callDurationInNanos += callDuration;
    }

    public int getCallCount() {
        return callCount;
    }

    public void increamentCallCount() {
        this.callCount++;
    }

    public InvocationMetrics getChildmethodMetrics(MethodDetailsWrapper methodObj) {
        return childmethodDetailsvsMetrics.get(methodObj);
    }

    public void putChildmethodMetrics(MethodDetailsWrapper methodObj, InvocationMetrics metrics) {
        // putIfAbsent keeps the first node stored for a method, so a later put with the same key
        // is ignored.
        this.childmethodDetailsvsMetrics.putIfAbsent(methodObj, metrics);
    }

    public ArrayList<InvocationMetrics> getAllChildmethodsMetrics() {
        // Returns a new list on each call, so changing it does not change the child map.
        return new ArrayList<>(childmethodDetailsvsMetrics.values());
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public MethodDetailsWrapper getMethodObj() {
        return methodObj;
    }

    public void setMethodObj(MethodDetailsWrapper methodObj) {
        this.methodObj = methodObj;
    }

    public void incrementQueryCount() {
        this.queryCount++;
    }

    public int getQueryCount() {
        return queryCount;
    }

    public void updateSqlTime(long sqlTimeInNanos) {
        this.sqlTimeInNanos += sqlTimeInNanos;
    }

    public long getSqlTimeInNanos() {
        return sqlTimeInNanos;
    }
}
