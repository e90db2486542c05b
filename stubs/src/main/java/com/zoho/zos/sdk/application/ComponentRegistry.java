/*
 * Stand-in for the object-store SDK's component registry: hands out its services by type.
 */
package com.zoho.zos.sdk.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zoho.zos.commons.service.ConfigurationService;

public class ComponentRegistry {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    static {
        COMPONENTS.put(ConfigurationService.class, new ConfigurationService());
    }

    private ComponentRegistry() {
    }

    public static <T> T resolve(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    /** Replaces a component (for hosts and tests). */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }
}
