/*
 * Per-method invocation statistics arranged as a call tree: each node keeps a parent link and a
 * map of child nodes keyed by MethodDetailsWrapper, so repeated calls to the same child method can
 * reuse one node. Call, query, SQL-time, duration and memory figures only grow, because the
 * duration and memory setters add rather than replace. Cache counts run in two stages: current
 * counts gather during an invocation, then postInvocationCacheOperations moves them into the
 * totals and into the parent's current counts. A child must therefore be folded before its parent
 * for the parent's totals to include it.
 */
package com.zoho.commons.methodmonitor.client.dataholder;

import java.util.ArrayList;
import java.util.HashMap;

public class InvocationMetrics {
    private int callCount;
    private int queryCount;
    /**
     * Cache counts for the invocation in progress, including counts passed up by children already
     * folded; cleared on each fold.
     */
    private int currentCacheGetCount;
    private int currentCachePutCount;
    /**
     * Running cache totals for this node and its folded descendants; nothing here resets them.
     */
    private int totalCacheGetCount;
    private int totalCachePutCount;
    
    private long callDurationInNanos;
    private long startTime;
    private long basicQueryStartTimeHolder; // time at which the basic sql started executing
    private long sqlTimeInNanos;
    private long startMemoryAllocated; // snapshot taken when the method begins
    private long totalMemoryAllocated;
    
    /**
     * Null at the root of the tree, where the upward passing of cache counts stops.
     */
    private InvocationMetrics parentMetrics = null;
    private com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper methodObj;
    private HashMap<com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper, InvocationMetrics> childmethodDetailsvsMetrics;
    
    public InvocationMetrics(InvocationMetrics parentMetrics){
        // A node is created for its first call, so the count starts at one and incrementCallCount
        // covers later calls.
        callCount = 1;
        callDurationInNanos = 0l;
        childmethodDetailsvsMetrics = new HashMap<com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper, InvocationMetrics>();
        this.parentMetrics = parentMetrics;
    }
    
    /**
     * Returns the summed nanoseconds widened to double, with no unit conversion.
     */
    public double getCallDuration() {
        return callDurationInNanos;
    }

    /**
     * Adds the given duration to the accumulated call duration.
     */
    public void setCallDuration(long callDuration) {
        // Repeated calls sum, so 200 then 300 leaves 500; the call count is kept separately by
        // incrementCallCount.
        this.callDurationInNanos += callDuration;
    }

    public int getCallCount() {
        return callCount;
    }

    public void incrementCallCount() {
        this.callCount++;
    }
    
    public void incrementCurrentCacheGetCount() {
        currentCacheGetCount++;
    }

    public void incrementCurrentCachePutCount() {
        currentCachePutCount++;
    }
    
    public InvocationMetrics getChildmethodMetrics(com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper methodObj) {
        return childmethodDetailsvsMetrics.get(methodObj);
    }

    public void putChildmethodMetrics(com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper methodObj, InvocationMetrics childMetrics) {
        // putIfAbsent keeps the first node stored for a key, so a later put with an equal key is
        // ignored and its metrics go nowhere; counts must be added through the node that
        // getChildmethodMetrics returns.
        childmethodDetailsvsMetrics.putIfAbsent(methodObj, childMetrics);
    }
    
    public ArrayList<InvocationMetrics> getAllChildmethodsMetrics() {
        // A new list on each call, so changing it leaves the map untouched; its order follows
        // HashMap iteration, not call order.
        return new ArrayList<InvocationMetrics>(childmethodDetailsvsMetrics.values());
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper getMethodObj() {
        return methodObj;
    }

    public void setMethodObj(com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper methodObj) {
        this.methodObj = methodObj;
    }

    public void incrementQueryCount() {
        this.queryCount++;
    }

    public int getQueryCount() {
        return queryCount;
    }

    public void updateSqlTime(long elapsedNanos){
        this.sqlTimeInNanos+=elapsedNanos;
    }
    
    public long getSqlTimeInNanos() {
        return sqlTimeInNanos;
    }
    
    public long getStartMemoryAllocated(){
        return startMemoryAllocated;
    }
    
    public void setStartMemoryAllocated( long startMemoryAllocated){
        this.startMemoryAllocated = startMemoryAllocated;
    }

    public long getTotalMemoryAllocated() {
        return totalMemoryAllocated;
    }

    /**
     * Adds the given amount to the accumulated allocated memory.
     */
    public void setTotalMemoryAllocated(long memoryAllocated) {
        this.totalMemoryAllocated += memoryAllocated;
    }

    public long getBasicQueryStartTimeHolder() {
        return basicQueryStartTimeHolder;
    }

    public void setBasicQueryStartTimeHolder(long basicQueryStartTimeHolder) {
        this.basicQueryStartTimeHolder = basicQueryStartTimeHolder;
    }
    
    public int getTotalCacheGetCount() {
        return totalCacheGetCount;
    }

    public int getTotalCachePutCount() {
        return totalCachePutCount;
    }

    /**
     * Folds the current cache counts into the totals, passes them on to the parent and resets them.
     */
    public void postInvocationCacheOperations() {
        // Worked case: a child with 3 gets under a parent that made 2 of its own; folding the
        // child gives child total 3 and parent current 5, then folding the parent gives parent
        // total 5 and passes 5 to the grandparent.
        totalCacheGetCount += currentCacheGetCount;
        totalCachePutCount += currentCachePutCount;
        if (parentMetrics != null) {
            parentMetrics.currentCacheGetCount += currentCacheGetCount;
            parentMetrics.currentCachePutCount += currentCachePutCount;
        }
        // Clearing prevents a second fold, or a later invocation on the same node, from counting
        // the same operations twice.
        currentCacheGetCount = 0;
        currentCachePutCount = 0;
    }
}
