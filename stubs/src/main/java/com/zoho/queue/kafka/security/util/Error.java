/*
 * Stand-in for the host queue agent's error codes (com.zoho.queue.kafka.security.util.Error).
 */
package com.zoho.queue.kafka.security.util;

public enum Error {
    STALE_AUTH_META("RECOVERABLE", "Authorization metadata is stale and is refreshed on the next poll"),
    SWITCH_ALREADY_TRIGGERED("RECOVERABLE", "A cluster switch is already in progress"),
    INVALID_CONFIGURATION("CONFIGURATION", "The ZQ configuration of the topic or service is invalid"),
    PERMISSION_DENIED("PERMISSION", "The service has no permission on the topic"),
    UNKNOWN("UNHANDLED", "Unknown ZQ error");

    private final String type;
    private final String description;

    Error(String type, String description) {
        this.type = type;
        this.description = description;
    }

    public String type() {
        return type;
    }

    public String description() {
        return description;
    }
}
