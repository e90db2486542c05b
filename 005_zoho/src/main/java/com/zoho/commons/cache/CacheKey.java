/*
 * Key type exposing the segment name that selects configuration and shard category.
 */
package com.zoho.commons.cache;

public interface CacheKey {

  public String getSegmentName();
}
