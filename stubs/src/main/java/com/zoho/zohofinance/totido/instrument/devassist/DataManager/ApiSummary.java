/*
 * Stand-in for the host debug-assistant (Prestige) agent: API summary of the data store
 * (com.zoho.zohofinance.totido.instrument.devassist.DataManager.ApiSummary).
 */
package com.zoho.zohofinance.totido.instrument.devassist.DataManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiSummary {
    private final Map<String, Object> summary = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        summary.put(key, value);
    }

    public Map<String, Object> asMap() {
        return summary;
    }
}
