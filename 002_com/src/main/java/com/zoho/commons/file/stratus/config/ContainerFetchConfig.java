/*
 * Options for reading a container, combining version, metadata-retrieval and element-fetch setters
 * that all return ContainerFetchConfig, so calls chain, for example
 * newInstance().setVersion(v).retrieveMeta().fetchElements().
 */
package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ContainerFetchConfigImpl;

public interface ContainerFetchConfig extends VersionConfig<ContainerFetchConfig>, MetaDataRetrieveConfig<ContainerFetchConfig>, ContainerElementsFetchConfig<ContainerFetchConfig> {
	/**
	 * Each call builds a new ContainerFetchConfigImpl.
	 */
	public static ContainerFetchConfig newInstance() {
		return new ContainerFetchConfigImpl();
	}
	@Override
	public ContainerFetchConfig setVersion(String version);

	@Override
	public ContainerFetchConfig retrieveMeta();

	@Override
	public ContainerFetchConfig fetchElements();
}
