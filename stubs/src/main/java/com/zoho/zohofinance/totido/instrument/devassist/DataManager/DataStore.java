/*
 * Stand-in for the host debug-assistant (Prestige) agent: per-request data store
 * (com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataStore).
 */
package com.zoho.zohofinance.totido.instrument.devassist.DataManager;

import java.util.Map;

public class DataStore {
    private final RequestConfiguration requestConfiguration = new RequestConfiguration();
    private final ApiSummary apiSummary = new ApiSummary();
    private Map<String, Object> methodMonitor;
    private int entriesCount;

    public RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public synchronized void setMethodMonitor(Map<String, Object> methodMonitor) {
        this.methodMonitor = methodMonitor;
        entriesCount++;
    }

    public synchronized Map<String, Object> getMethodMonitor() {
        return methodMonitor;
    }

    public synchronized int getEntriesCount() {
        return entriesCount;
    }

    public ApiSummary getApiSummary() {
        return apiSummary;
    }
}
