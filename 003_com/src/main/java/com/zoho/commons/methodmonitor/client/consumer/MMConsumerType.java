package com.zoho.commons.methodmonitor.client.consumer;

import com.zoho.commons.methodmonitor.client.consumer.handler.PrismConsumerHandler;

/**
 * MMConsumerType represents available external consumers for method monitor data.
 * Each type is identified by a cookie value, and its registered consumer handler
 * is invoked to deliver method monitor and query insights data to the
 * corresponding external service.
 *
 * To add a new consumer:
 * 1. Add a new enum value with the cookie value and handler instance
 * 2. Implement MMConsumerHandler for the delivery logic
 *
 * @see MMConsumerHandler
 */
public enum MMConsumerType {

    /**
     * Prism consumer - POSTs insights to the Prism callback URL
     * derived from the consumer context (pePodId:servicelink:requestId)
     */
    PRISM("prism", new PrismConsumerHandler());

    private final String cookieValue;
    private final MMConsumerHandler handler;

    /**
     * Each constant holds a single handler instance created with the enum, so that one instance
     * serves every request of this type.
     */
    MMConsumerType(String cookieValue, MMConsumerHandler handler) {
        this.cookieValue = cookieValue;
        this.handler = handler;
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public MMConsumerHandler getHandler() {
        return handler;
    }

    /**
     * Resolves an MMConsumerType from the cookie value string.
     *
     * @param value The cookie value
     * @return The matching MMConsumerType, or null if no match
     */
    public static MMConsumerType fromCookieValue(String value) {
        // Null and empty input give the same null result as an unknown value.
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (MMConsumerType type : values()) {
            // Matching is exact and case-sensitive: "prism" resolves to PRISM, while "Prism" gives
            // null.
            if (type.cookieValue.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
