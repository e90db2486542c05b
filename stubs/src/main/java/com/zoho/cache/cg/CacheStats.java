/*
 * Stand-in for the host cache's statistic names.
 */
package com.zoho.cache.cg;

public enum CacheStats {
    hit, miss, put, invalidate
}
