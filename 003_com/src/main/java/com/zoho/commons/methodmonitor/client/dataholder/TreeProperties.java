package com.zoho.commons.methodmonitor.client.dataholder;

import com.zoho.commons.methodmonitor.client.DirectBufferWrapper;
import com.zoho.commons.methodmonitor.client.consumer.MMConsumerType;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataStore;

import java.util.HashMap;
import java.util.List;

/**
 * TreeProperties is a data holder class that stores configuration and processing information
 * for method monitor tree construction and analysis. It contains various properties like
 * request URI, level constraints, data storage references, and tracking flags.
 * 
 * This class acts as a data transfer object for sharing configuration between different
 * components of the method monitor system.
 * Not thread safe.
 * 
 */
public class TreeProperties {

    /** The request URI for request based analysis; maybe null */
    private String requestUri;
    /**
     * Primitive fields that are never set read as 0 or false; levelConstraint and timeConstraint
     * have no other default.
     */
    private long   levelConstraint;
    /**
     * timeConstraint is in nanoseconds while responseTimeInMillis is in milliseconds, so a 1.5 ms
     * response is 1500000 ns.
     */
    private long   timeConstraint;
    private long   zuid;
    /** The DataStore for request based analysis; maybe null */
    private DataStore dataStore;
    /**
     * Keys use MethodDetailsWrapper equality, which ignores skippable, so entries differing only
     * in that flag share a key.
     */
    private HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap;
    private DirectBufferWrapper buffer;
    /**
     * This is a raw List, so element types are not checked at compile time.
     */
    private List queryCommandList;
    private boolean isMethodTrackingEnabled;
    private boolean isQueryTrackingEnabled;
    private double responseTimeInMillis;
    private long memoryUsed;
    private int transactionCount;
    private boolean isLiveRequest = false;
    // The pluggable external consumer type (e.g., PRISM)
    private MMConsumerType externalConsumer = null;
    // The raw consumer context value (e.g. "191:service_name:request_id"), used by consumers to parse context
    private String consumerContext = null;

    /**
     * Returns the request URI for request based analysis.
     * 
     * @return Request URI string, may be null
     */
    public String getRequestUri() {
        return requestUri;
    }

    /**
     * Sets the request URI for request based analysis.
     * 
     * @param requestUri The request URI to set
     */
    public void setRequestUri(String requestUri) {
        // The URI is forwarded to MMOutputData and appears in consumer failure logs.
        this.requestUri = requestUri;
    }

    /**
     * Returns the level constraint for tree traversal.
     * Controls the depth to which the method tree is analyzed or displayed
     * 
     * @return Level constraint value
     */
    public long getLevelConstraint() {
        return levelConstraint;
    }

    /**
     * Sets the level constraint for tree traversal
     * 
     * @param levelConstraint The level constraint value to set
     */
    public void setLevelConstraint(long levelConstraint) {
        // Setters store values as given, with no range or null checks.
        this.levelConstraint = levelConstraint;
    }
    
    /**
     * Returns the compare tree map containing method metrics for comparison.
     * 
     * @return HashMap with MethodDetailsWrapper keys and InvocationMetrics values, may be null
     */
    public HashMap<MethodDetailsWrapper, InvocationMetrics> getCompareTreeMap() {
        // The map is returned and stored by reference, and no copy is made in either direction.
        return compareTreeMap;
    }

    /**
     * Sets the compare tree map containing method metrics for comparison.
     * 
     * @param compareTreeMap HashMap with MethodDetailsWrapper keys and InvocationMetrics values
     */
    public void setCompareTreeMap(HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap) {
        this.compareTreeMap = compareTreeMap;
    }

    /**
     * Returns the user ZUID associated with the request.
     * 
     * @return User ZUID
     */
    public long getZuid() {
        return zuid;
    }

    /**
     * Sets the user ZUID associated with the request.
     * 
     * @param zuid The user ZUID to set
     */
    public void setZuid(long zuid) {
        this.zuid = zuid;
    }

    /**
     * Returns the DataStore containing recorded method monitor data.
     * 
     * @return DataStore instance (may be null)
     */
    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Sets the DataStore containing recorded method monitor data.
     * 
     * @param dataStore The DataStore instance to set
     */
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Returns the direct buffer wrapper for memory access.
     * 
     * @return DirectBufferWrapper instance
     */
    public DirectBufferWrapper getBuffer() {
        return buffer;
    }

    /**
     * Sets the direct buffer wrapper for memory access.
     * 
     * @param buffer The DirectBufferWrapper instance to set
     */
    public void setBuffer(DirectBufferWrapper buffer) {
        // This class only holds the reference to the buffer.
        this.buffer = buffer;
    }

    /**
     * Returns the list of query commands executed during the request.
     * 
     * @return List of query commands
     */
    public List getQueryCommandList() {
        return queryCommandList;
    }

    /**
     * Sets the list of query commands executed during the request.
     * 
     * @param queryCommandList List of query commands
     */
    public void setQueryCommandList(List queryCommandList) {
        // The list is kept by reference, not copied.
        this.queryCommandList = queryCommandList;
    }
    
    /**
     * Returns whether method tracking is enabled.
     * 
     * @return true if method tracking is enabled
     */
    public boolean isMethodTrackingEnabled() {
        return isMethodTrackingEnabled;
    }

    /**
     * Sets whether method tracking capture was enabled for this request.
     *
     * @param isMethodTrackingEnabled The flag to set
     */
    public void setMethodTrackingEnabled(boolean isMethodTrackingEnabled) {
        this.isMethodTrackingEnabled = isMethodTrackingEnabled;
    }
    
    /**
     * Returns whether query tracking is enabled.
     * 
     * @return true if query tracking is enabled
     */
    public boolean isQueryTrackingEnabled() {
        return isQueryTrackingEnabled;
    }

    /**
     * Sets whether query tracking was enabled for this request.
     * 
     * @param isQueryTrackingEnabled The flag to set
     */
    public void setQueryTrackingEnabled(boolean isQueryTrackingEnabled) {
        this.isQueryTrackingEnabled = isQueryTrackingEnabled;
    }

    /**
     * Returns the request response time in milliseconds.
     * 
     * @return Response time in milliseconds
     */
    public double getResponseTimeInMillis() {
        // ExternalConsumerMode passes this value unchanged to MMOutputData as responseTimeMs.
        return responseTimeInMillis;
    }

    /**
     * Sets the request response time in milliseconds.
     * 
     * @param responseTimeInMillis The response time in milliseconds
     */
    public void setResponseTimeInMillis(double responseTimeInMillis) {
        this.responseTimeInMillis = responseTimeInMillis;
    }

    /**
     * Returns the memory consumed (in bytes) by the request.
     * 
     * @return Memory used in bytes
     */
    public long getMemoryUsed() {
        return memoryUsed;
    }

    /**
     * Sets the memory used by the request.
     * 
     * @param memoryUsed Memory used in bytes
     */
    public void setMemoryUsed(long memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    /**
     * Returns the number of database transactions executed during the request.
     * 
     * @return Transaction count
     */
    public int getTransactionCount() {
        return transactionCount;
    }

    /**
     * Sets the number of database transactions executed during the request.
     * 
     * @param transactionCount The transaction count
     */
    public void setTransactionCount(int transactionCount) {
        // ExternalConsumerMode takes its transaction count as a writeJSON argument rather than
        // from this field.
        this.transactionCount = transactionCount;
    }

    /**
     * Returns the time constraint threshold in nanoseconds.
     * 
     * @return Time threshold in nanoseconds
     */
    public long getTimeConstraint() {
        return timeConstraint;
    }

    /**
     * Sets the time constraint threshold in nanoseconds.
     * 
     * @param timeConstraint The time threshold in nanoseconds
     */
    public void setTimeConstraint(long timeConstraint) {
        this.timeConstraint = timeConstraint;
    }

    /**
     * Returns whether this is a live request analysis
     * 
     * @return true if this is a live request being analyzed
     */
    public boolean isLiveRequest() {
        return isLiveRequest;
    }

    /**
     * Sets whether this is a live request being analyzed.
     * 
     * @param isLiveRequest The flag to set
     */
    public void setLiveRequest(boolean isLiveRequest) {
        this.isLiveRequest = isLiveRequest;
    }

    /**
     * Returns the external consumer type for this request, or null if no consumer is set.
     *
     * @return The MMConsumerType, or null
     */
    public MMConsumerType getExternalConsumer() {
        return externalConsumer;
    }

    /**
     * Sets the external consumer type for this request.
     *
     * @param externalConsumer The resolved MMConsumerType
     */
    public void setExternalConsumer(MMConsumerType externalConsumer) {
        // ExternalConsumerMode copies this and the consumer context when it is built, so both must
        // be set before that mode is created. Null means no consumer is set.
        this.externalConsumer = externalConsumer;
    }

    /**
     * Returns the raw consumer context value for this request.
     * Format is consumer-specific (e.g. "191:service_name:request_id" for Prism).
     *
     * @return The consumer context string, or null if not set
     */
    public String getConsumerContext() {
        return consumerContext;
    }

    /**
     * Sets the raw consumer context value.
     *
     * @param consumerContext The consumer context string
     */
    public void setConsumerContext(String consumerContext) {
        // The value is stored raw, and each handler parses its own format. For PRISM it must be
        // "pePodId:servicelink:requestId" with a numeric pod id, or nothing is posted.
        this.consumerContext = consumerContext;
    }
}
