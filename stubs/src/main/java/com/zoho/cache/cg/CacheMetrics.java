/*
 * Stand-in for the host cache's per-segment counters.
 */
package com.zoho.cache.cg;

import java.util.EnumMap;
import java.util.Map;

public class CacheMetrics {

    private final Map<CacheStats, Long> counts = new EnumMap<>(CacheStats.class);

    public synchronized void inc(CacheStats stat) {
        counts.merge(stat, 1L, Long::sum);
    }

    public synchronized long get(CacheStats stat) {
        return counts.getOrDefault(stat, 0L);
    }
}
