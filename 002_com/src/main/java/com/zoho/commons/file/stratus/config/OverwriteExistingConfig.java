/*
 * Mixin with a no-argument overwriteExisting switch returning the self type T.
 */
package com.zoho.commons.file.stratus.config;

public interface OverwriteExistingConfig<T extends Config> extends Config {
	public T overwriteExisting();
}
