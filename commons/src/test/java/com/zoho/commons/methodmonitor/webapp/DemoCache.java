/*
 * A HashMap-backed store whose getFromCache returns null for a missing key. DemoService relies on
 * that null to decide whether to put.
 */
package com.zoho.commons.methodmonitor.webapp;

import java.util.HashMap;
import java.util.Map;

/** Application cache class (listed in instrument.cache.class.list). */
public class DemoCache {

    private final Map<String, String> values = new HashMap<>();

    public String getFromCache(String key) {
        return values.get(key);
    }

    public void putToCache(String key, String value) {
        values.put(key, value);
    }
}
