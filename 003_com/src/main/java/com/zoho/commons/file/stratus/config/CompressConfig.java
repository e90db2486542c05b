package com.zoho.commons.file.stratus.config;

/**
 * CompressConfig is a base interface. It is the base interface for the DisableCompress configurations.
 * <p>
 * It has method that return subclass of Config interface.
 * The subclass must extend Config interface. It forces the subclass allows only to chain Config interface methods.
 *
 * @param <T> - must subclass of Config interface, it restricts the interface chain based on the subclass of Config
 */
public interface CompressConfig<T extends Config> extends Config {

    /**
     * Disables compression for this object.
     *
     * @return a config that allows to chain Stratus configuration methods
     */
    T disableCompression();
}
