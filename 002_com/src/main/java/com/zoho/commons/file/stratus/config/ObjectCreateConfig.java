/*
 * Options for creating an object: a TTL, metadata as a single string, and an overwriteExisting
 * switch, each returning ObjectCreateConfig so they chain, for example
 * newInstance().setTTL(ttl).setMetaData(m).overwriteExisting().
 */
package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ObjectCreateConfigImpl;

public interface ObjectCreateConfig extends TTLConfig<ObjectCreateConfig>, MetaDataStringAddConfig<ObjectCreateConfig>, OverwriteExistingConfig<ObjectCreateConfig> {
	/**
	 * Each call builds a new ObjectCreateConfigImpl.
	 */
	public static ObjectCreateConfig newInstance() {
		return new ObjectCreateConfigImpl();
	}
	
	@Override
	public ObjectCreateConfig setTTL(long ttl);

	@Override
	public ObjectCreateConfig setMetaData(String metaData);

	@Override
	public ObjectCreateConfig overwriteExisting();
}
