/*
 * Mixin with a no-argument retrieveMeta call returning the self type T.
 */
package com.zoho.commons.file.stratus.config;

public interface MetaDataRetrieveConfig<T extends Config> extends Config {
	public T retrieveMeta();
}
