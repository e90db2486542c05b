/*
 * Called by PQProducer with the deserialized key and value once the retries for a record run out.
 */
package com.zoho.commons.queue.producer;

public interface PQFallback<K,V>
{
	void handleFallback(String topic, K key, V value);
}
