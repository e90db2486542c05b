/*
 * Mixin for adding metadata one key/value pair per call, returning T.
 */
package com.zoho.commons.file.stratus.config;

public interface MetaDataJsonAddConfig<T extends Config> extends Config {
	public T addMetaData(String key, String value);
}
