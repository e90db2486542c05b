package com.zoho.commons.methodmonitor.client.consumer;

/**
 * Handler interface for external MMConsumer processing.
 * Implementations receive MMOutputData after a request completes and
 * deliver it to the appropriate external service (e.g. Prism).
 *
 * @see MMOutputData
 * @see MMConsumerType
 */
public interface MMConsumerHandler {

    /**
     * Called after request completes. Implementation handles delivery to external service.
     *
     * @param data            The output data containing insights, method/query trees, and request metadata
     * @param consumerContext The consumer-specific context string (e.g. "191:service_name:request_id")
     */
    void onRequestComplete(MMOutputData data, String consumerContext);

    /**
     * Whether this handler needs the method tree in MMOutputData. Returns false by default.
     *
     * @return true if the handler needs method tree data
     */
    default boolean requiresMethodTree() {
        // Handlers that keep this default receive null as the method tree in MMOutputData.
        return false;
    }

    /**
     * Whether this handler needs the query tree in MMOutputData. Returns false by default.
     *
     * @return true if the handler needs query tree data
     */
    default boolean requiresQueryTree() {
        // Handlers that keep this default receive null as the query tree; the insights are passed
        // either way.
        return false;
    }
}
