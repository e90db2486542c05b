/*
 * Builder for container creation options: a TTL plus metadata added as key/value pairs, with both
 * setters returning ContainerCreateConfig so calls chain.
 */
package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ContainerCreateConfigImpl;

public interface ContainerCreateConfig extends TTLConfig<ContainerCreateConfig>, MetaDataJsonAddConfig<ContainerCreateConfig> {
	/**
	 * Each call builds a new ContainerCreateConfigImpl.
	 */
	public static ContainerCreateConfig newInstance() {
		return new ContainerCreateConfigImpl();
	}
	@Override
	public ContainerCreateConfig addMetaData(String key, String value);

	@Override
	public ContainerCreateConfig setTTL(long ttl);

}
