/*
 * Stand-in for the host cache's segment configuration: segments are registered with an
 * invalidation frequency (seconds) and an optional invalidation policy handler.
 */
package com.zoho.cache.cg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheConf {

    private static final Map<String, CacheConf> CONFS = new ConcurrentHashMap<>();

    private final String segmentName;
    private final long invalidationFrequency;
    private final CacheInvalidationPolicyHandler policyHandler;
    private final CacheMetrics metrics = new CacheMetrics();

    private CacheConf(String segmentName, long invalidationFrequency, CacheInvalidationPolicyHandler policyHandler) {
        this.segmentName = segmentName;
        this.invalidationFrequency = invalidationFrequency;
        this.policyHandler = policyHandler;
    }

    public static CacheConf register(String segmentName, long invalidationFrequency, CacheInvalidationPolicyHandler policyHandler) {
        CacheConf conf = new CacheConf(segmentName, invalidationFrequency, policyHandler);
        CONFS.put(segmentName, conf);
        return conf;
    }

    public static boolean isSegmentRegistered(String segmentName) {
        return CONFS.containsKey(segmentName);
    }

    public static CacheConf getConf(String segmentName) {
        return CONFS.get(segmentName);
    }

    public String getSegmentName() {
        return segmentName;
    }

    public long getInvalidationFrequency() {
        return invalidationFrequency;
    }

    public CacheInvalidationPolicyHandler getPolicyHandler() {
        return policyHandler;
    }

    public CacheMetrics getMetrics() {
        return metrics;
    }
}
