/*
 * Options for reading an object: a version string and a metadata-retrieval switch, both returning
 * ObjectFetchConfig for chaining.
 */
package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ObjectFetchConfigImpl;

public interface ObjectFetchConfig extends VersionConfig<ObjectFetchConfig>, MetaDataRetrieveConfig<ObjectFetchConfig> {
	/**
	 * Each call builds a new ObjectFetchConfigImpl.
	 */
	public static ObjectFetchConfig newInstance() {
		return new ObjectFetchConfigImpl();
	}
	
	@Override
	public ObjectFetchConfig retrieveMeta();

	@Override
	public ObjectFetchConfig setVersion(String version);
}
