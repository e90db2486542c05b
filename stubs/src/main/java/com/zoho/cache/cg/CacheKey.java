/*
 * Stand-in for the host cache's key: a segment name plus a key within the segment.
 */
package com.zoho.cache.cg;

import java.util.Objects;

public class CacheKey {

    private final String segmentName;
    private final String key;

    public CacheKey(String segmentName, String key) {
        this.segmentName = Objects.requireNonNull(segmentName);
        this.key = Objects.requireNonNull(key);
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey that = (CacheKey) o;
        return segmentName.equals(that.segmentName) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segmentName, key);
    }

    @Override
    public String toString() {
        return segmentName + ":" + key;
    }
}
