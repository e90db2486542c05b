/*
 * Options for updating an object, pairing a TTL setter and a version setter that both return
 * ObjectUpdateConfig.
 */
package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ObjectUpdateConfigImpl;

public interface ObjectUpdateConfig extends TTLConfig<ObjectUpdateConfig>, VersionConfig<ObjectUpdateConfig> {
	/**
	 * Each call builds a new ObjectUpdateConfigImpl.
	 */
	public static ObjectUpdateConfig newInstance() {
		return new ObjectUpdateConfigImpl();
	}
	
	@Override
	public ObjectUpdateConfig setTTL(long ttl);
	
	@Override
	public ObjectUpdateConfig setVersion(String version);
	
}
