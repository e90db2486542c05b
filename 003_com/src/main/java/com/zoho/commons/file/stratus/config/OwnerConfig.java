package com.zoho.commons.file.stratus.config;

/**
 * OwnerConfig interface represents the configuration options for setting the owner of an object.
 *
 */
public interface OwnerConfig<T extends Config> extends Config {

    /**
     * Sets the owner ID.
     *
     * @param ownerId the owner ID to set
     * @return a config that allows to chain Stratus configuration methods
     */
    T setOwner(long ownerId);
}
