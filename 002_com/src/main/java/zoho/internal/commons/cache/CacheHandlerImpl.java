/*
 * Maps each cache segment name to a VersionHandler built once, at construction, from that
 * segment's shard category, then answers lookups by segment name from the resulting unmodifiable
 * map. Only REDIS storage categories get a handler, and each is given
 * RedisAccessApi.getInstance().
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import zoho.internal.commons.cache.redis.RedisVersionHandlerImpl;

public class CacheHandlerImpl extends CacheHandler {

  private final Map<String, VersionHandler> cacheSegmentNameVsVersionHandler;

  public CacheHandlerImpl(Map<String, Category> segmentVsCategory) {
    // A null or empty map is rejected, so at least one segment is always configured.
    Preconditions.checkArgument(segmentVsCategory != null && !segmentVsCategory.isEmpty());
    this.cacheSegmentNameVsVersionHandler = Collections.unmodifiableMap(transform(segmentVsCategory));
  }

  protected Map<String, VersionHandler> transform(Map<String, Category> segmentVsCategory) {
    return segmentVsCategory.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> constructVersionHandler(entry.getValue())));
  }

  /**
   * Any storage type other than REDIS falls out of the switch and throws IllegalStateException,
   * which aborts construction of the whole handler.
   */
  protected VersionHandler constructVersionHandler(Category category) {
    switch (category.getStorageType()) {
      case REDIS:
        return new RedisVersionHandlerImpl((RedisCategory) category, RedisAccessApi.getInstance());
    }
    throw new IllegalStateException();
  }

  @Override
  public VersionHandler getVersionHandler(String segmentName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(segmentName));
    // A blank name fails the check above and a name not in the map throws
    // IllegalArgumentException, so null is never returned.
    VersionHandler versionHandler = cacheSegmentNameVsVersionHandler.get(segmentName);
    if (versionHandler != null) {
      return versionHandler;
    }
    throw new IllegalArgumentException("[ZCL-Cache] Category not configured for segment " + segmentName);
  }

}
