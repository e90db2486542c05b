package com.zoho.commons.file.stratus.config;

import zoho.internal.commons.file.startus.config.ObjectCreateConfigImpl;

/**
 * Represents configuration for creating an object.
 * This interface provides methods for configuring various aspects of object creation such as owner, time-to-live (TTL),
 * metadata additions, overwrite existing objects, and compression.
 * Implementations of this interface allow customization of object creation parameters.
 */
public interface ObjectCreateConfig extends TTLConfig<ObjectCreateConfig>, MetaDataStringAddConfig<ObjectCreateConfig>,
        OverwriteExistingConfig<ObjectCreateConfig>, OwnerConfig<ObjectCreateConfig>,
        CompressConfig<ObjectCreateConfig> {

    /**
     * Returns a new instance of {@code ObjectCreateConfig}.
     * This method is used to create a new configuration object for object creation.
     *
     * @return a new instance of {@code ObjectCreateConfig}
     */
    static ObjectCreateConfig newInstance() {
        // Each call returns a new ObjectCreateConfigImpl. Because every inherited setter returns
        // ObjectCreateConfig, TTL, metadata, overwrite, owner and compression options chain in any
        // order.
        return new ObjectCreateConfigImpl();
    }
}
