/*
 * Mixin adding a no-argument fetchElements call that returns the self type T.
 */
package com.zoho.commons.file.stratus.config;

public interface ContainerElementsFetchConfig<T extends Config> extends Config {
	public T fetchElements();
}
