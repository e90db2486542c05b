/*
 * Mixin that sets metadata as one whole string, unlike the key/value mixin.
 */
package com.zoho.commons.file.stratus.config;

public interface MetaDataStringAddConfig<T extends Config> extends Config {
	public T setMetaData(String metaData);
}
