/*
 * Carries the settings and gathered data for one method-monitoring tree as plain mutable fields.
 * Every accessor only reads or writes its field, with no checks, copies or defaults beyond Java's
 * zero, false and null.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataStore;

import java.util.HashMap;
import java.util.List;

public class TreeProperties {
    private String requestUri;
    private boolean enableLevelConstraint;
    /**
     * The level limit is stored separately from enableLevelConstraint, and nothing in this class
     * ties the two together.
     */
    private long levelConstraint;
    private long zuid;
    private DataStore dataStore;
    /**
     * The map is keyed by MethodDetailsWrapper, so lookups rely on that type's equals and
     * hashCode.
     */
    private HashMap <MethodDetailsWrapper,InvocationMetrics> compareTreeMap;
    private DirectBufferWrapper buffer;
    /**
     * As a raw List, its element types are not checked at compile time.
     */
    private List queryCommandList;
    private boolean isMethodTrackingEnabled;
    private boolean isQueryTrackingEnabled;
    /**
     * Unlike the nanosecond timings used elsewhere in method monitoring, this value is a double in
     * milliseconds.
     */
    private double responseTimeInMillis;
    
   
    public double getResponseTimeInMillis() {
        return responseTimeInMillis;
    }
    public void setResponseTimeInMillis(double responseTimeInMillis) {
        this.responseTimeInMillis = responseTimeInMillis;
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
    /**
     * The stored list itself is returned, so changes made by a caller are visible to every holder
     * of this object.
     */
    public List getQueryCommandList() {
        return queryCommandList;
    }
    public void setQueryCommandList(List queryCommandList) {
        this.queryCommandList = queryCommandList;
    }
    public DirectBufferWrapper getBuffer() {
        return buffer;
    }
    public void setBuffer(DirectBufferWrapper buffer) {
        this.buffer = buffer;
    }
   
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
    public boolean isEnableLevelConstraint() {
        return enableLevelConstraint;
    }
    public void setEnableLevelConstraint(boolean enableLevelConstraint) {
        this.enableLevelConstraint = enableLevelConstraint;
    }
    
    /**
     * The stored map is returned directly, so callers share and can modify it.
     */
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
}
