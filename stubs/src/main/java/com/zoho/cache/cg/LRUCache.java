/*
 * Stand-in for the host cache's LRU cache of one segment. get, put and invalidate go through the
 * segment's invalidation policy handler when CacheConf has one.
 */
package com.zoho.cache.cg;

public class LRUCache {

    private final CacheKey cacheKey;
    private final LRUMap map;

    public LRUCache(CacheKey cacheKey, int maxSize) {
        this.cacheKey = cacheKey;
        this.map = new LRUMap(maxSize);
    }

    public Object get(Object key) {
        CacheInvalidationPolicyHandler handler = getHandler();
        if (handler != null) {
            return handler.handleGet(cacheKey, this, key);
        }
        LRUMap.ValueWrap wrap = getWrap(key);
        return wrap != null ? wrap.value : null;
    }

    /**
     * Adds the value through the policy handler, if any; isNew tells the handler this cache had no entries yet.
     */
    public void add(Object key, Object value) {
        CacheInvalidationPolicyHandler handler = getHandler();
        if (handler != null) {
            boolean isNew;
            synchronized (map) {
                isNew = map.isEmpty();
            }
            handler.handlePut(cacheKey, this, key, value, isNew);
        } else {
            put(key, value);
        }
    }

    public void invalidate(CacheKey internalKey) {
        CacheInvalidationPolicyHandler handler = getHandler();
        if (handler != null) {
            handler.handleInvalidate(cacheKey, internalKey);
        } else {
            remove(internalKey);
        }
    }

    public LRUMap.ValueWrap getWrap(Object key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    /**
     * Stores the value and returns its new ValueWrap.
     */
    public Object put(Object key, Object value) {
        LRUMap.ValueWrap wrap = new LRUMap.ValueWrap(value);
        synchronized (map) {
            map.put(key, wrap);
        }
        return wrap;
    }

    public Object remove(Object key) {
        LRUMap.ValueWrap wrap;
        synchronized (map) {
            wrap = map.remove(key);
        }
        return wrap != null ? wrap.value : null;
    }

    private CacheInvalidationPolicyHandler getHandler() {
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        return conf != null ? conf.getPolicyHandler() : null;
    }
}
