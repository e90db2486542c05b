/*
 * Stand-in for the host cache's LRU map: a size-bounded, access-ordered map of ValueWrap entries.
 */
package com.zoho.cache.cg;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap extends LinkedHashMap<Object, LRUMap.ValueWrap> {

    private final int maxSize;

    public LRUMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, ValueWrap> eldest) {
        return size() > maxSize;
    }

    public static class ValueWrap {
        public Object value;
        private long cacheVersion;
        private long previousCheckTime;

        public ValueWrap(Object value) {
            this.value = value;
            this.previousCheckTime = System.currentTimeMillis();
        }

        public long getCacheVersion() {
            return cacheVersion;
        }

        public void setCacheVersion(long cacheVersion) {
            this.cacheVersion = cacheVersion;
        }

        public long getPreviousCheckTime() {
            return previousCheckTime;
        }

        public void setPreviousCheckTime(long previousCheckTime) {
            this.previousCheckTime = previousCheckTime;
        }
    }
}
