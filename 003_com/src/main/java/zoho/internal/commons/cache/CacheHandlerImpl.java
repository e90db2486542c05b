/*
 * Maps each configured cache segment name to a VersionHandler built once in the constructor, then
 * serves lookups by name from that fixed map. Construction walks every segment's Category; only
 * REDIS storage yields a handler, backed by RedisAccessApi.getInstance(), and any other type
 * aborts construction.
 */
package zoho.internal.commons.cache;

import com.google.common.base.Preconditions;
import com.zoho.commons.cache.CacheHandler;
import com.zoho.commons.cache.RedisAccessApi;
import com.zoho.commons.cache.VersionHandler;
import com.zoho.commons.cache.shards.Category;
import com.zoho.commons.cache.shards.redis.RedisCategory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import zoho.internal.commons.cache.redis.RedisVersionHandlerImpl;

public class CacheHandlerImpl extends CacheHandler {

    private final Map<String,VersionHandler> cacheSegmentNameVsVersionHandler;

    public CacheHandlerImpl(final Map<String, Category> segmentVsCategory) {
        // A null or empty configuration is rejected up front, so the stored map holds at least one
        // segment.
        Preconditions.checkArgument(segmentVsCategory != null && !segmentVsCategory.isEmpty());
        this.cacheSegmentNameVsVersionHandler = Collections.unmodifiableMap(transform(segmentVsCategory));
    }

    protected Map<String,VersionHandler> transform(final Map<String, Category> segmentVsCategory) {
        // Collectors.toMap keys by segment name and calls constructVersionHandler once per entry.
        return segmentVsCategory.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,entry -> constructVersionHandler(entry.getValue()))
        );
    }

    protected VersionHandler constructVersionHandler(final Category category) {
        // A null storage type throws NullPointerException here instead of reaching the
        // IllegalStateException below.
        if (Objects.requireNonNull(category.getStorageType()) == Category.StorageType.REDIS) {
            return new RedisVersionHandlerImpl((RedisCategory) category, RedisAccessApi.getInstance());
        }
        throw new IllegalStateException();
    }


    @Override
    public VersionHandler getVersionHandler(final String segmentName) {
        // Null or blank names fail before lookup; unknown names also fail, below, with
        // IllegalArgumentException.
        Preconditions.checkArgument(segmentName != null && !segmentName.isBlank());
        VersionHandler versionHandler = this.cacheSegmentNameVsVersionHandler.get(segmentName);
        if (versionHandler != null) { return versionHandler; }
        else { throw new IllegalArgumentException("[ZCL-Cache] Category not configured for segment " + segmentName); }
    }
}
