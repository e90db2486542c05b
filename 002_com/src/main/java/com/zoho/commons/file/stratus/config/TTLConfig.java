/*
 * Mixin for a long TTL setter; T lets it return the concrete config type.
 */
package com.zoho.commons.file.stratus.config;

public interface TTLConfig<T extends Config> extends Config {
	public T setTTL(long ttl);
}
