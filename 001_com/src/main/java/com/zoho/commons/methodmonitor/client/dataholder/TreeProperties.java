/*
 * Carries the settings and results for one tracked request: its URI, zuid, level and time
 * constraints, and the method and query tracking switches. It also holds gathered figures such as
 * response time, memory used and transaction count. It keeps references to a DataStore, a
 * DirectBufferWrapper, a query command list and a map from MethodDetailsWrapper to
 * InvocationMetrics. Each setter stores the given value or reference as is and each getter returns
 * it, so callers share the same objects, and anything not set stays null, zero or false.
 */
package com.zoho.commons.methodmonitor.client.dataholder;

import com.zoho.commons.methodmonitor.client.DirectBufferWrapper;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataStore;

import java.util.HashMap;
import java.util.List;

public class TreeProperties {
    private String requestUri;
    private long levelConstraint;
    private long timeConstraint;
    private long zuid;
    private DataStore dataStore;
    /**
     * Keys and values have the same types as the child map inside InvocationMetrics; null until
     * setCompareTreeMap is called.
     */
    private HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap;
    private DirectBufferWrapper buffer;
    /**
     * Raw List, so no element type is checked when it is set or read.
     */
    private List queryCommandList;
    /**
     * Both tracking switches start false; their setters drop the "is" prefix from the field name.
     */
    private boolean isMethodTrackingEnabled;
    private boolean isQueryTrackingEnabled;
    /**
     * Kept as a double in milliseconds, unlike the other figures, which are longs or ints.
     */
    private double responseTimeInMillis;
    private long memoryUsed;
    private int transactionCount;

    public String getRequestUri() {
        return requestUri;
    }
    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }
    public long getLevelConstraint() {
        return levelConstraint;
    }
    public void setLevelConstraint(long levelConstraint) {
        this.levelConstraint = levelConstraint;
    }
    
    public HashMap<MethodDetailsWrapper, InvocationMetrics> getCompareTreeMap() {
        return compareTreeMap;
    }
    public void setCompareTreeMap(HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap) {
        this.compareTreeMap = compareTreeMap;
    }
    public long getZuid() {
        return zuid;
    }
    public void setZuid(long zuid) {
        this.zuid = zuid;
    }
    public DataStore getDataStore() {
        return dataStore;
    }
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }
    public DirectBufferWrapper getBuffer() {
        return buffer;
    }
    public void setBuffer(DirectBufferWrapper buffer) {
        this.buffer = buffer;
    }
    public List getQueryCommandList() {
        return queryCommandList;
    }
    public void setQueryCommandList(List queryCommandList) {
        this.queryCommandList = queryCommandList;
    }
    public boolean isMethodTrackingEnabled() {
        return isMethodTrackingEnabled;
    }
    public void setMethodTrackingEnabled(boolean isMethodTrackingEnabled) {
        this.isMethodTrackingEnabled = isMethodTrackingEnabled;
    }
    public boolean isQueryTrackingEnabled() {
        return isQueryTrackingEnabled;
    }
    public void setQueryTrackingEnabled(boolean isQueryTrackingEnabled) {
        this.isQueryTrackingEnabled = isQueryTrackingEnabled;
    }
    public double getResponseTimeInMillis() {
        return responseTimeInMillis;
    }
    public void setResponseTimeInMillis(double responseTimeInMillis) {
        this.responseTimeInMillis = responseTimeInMillis;
    }
    public long getMemoryUsed() {
        return memoryUsed;
    }
    public void setMemoryUsed(long memoryUsed) {
        this.memoryUsed = memoryUsed;
    }
    public int getTransactionCount() {
        return transactionCount;
    }
    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }
    public long getTimeConstraint() {
        return timeConstraint;
    }
    public void setTimeConstraint(long timeConstraint) {
        this.timeConstraint = timeConstraint;
    }
}
