/*
 * Marker subtype of VersionHandler that adds no methods of its own.
 */
package com.zoho.commons.cache.redis;

import com.zoho.commons.cache.VersionHandler;

public interface RedisVersionHandler extends VersionHandler
{
}
