/*
 * Mixin for a string version setter that returns the concrete config type T.
 */
package com.zoho.commons.file.stratus.config;

public interface VersionConfig<T extends Config> extends Config {
	public T setVersion(String version);
}
