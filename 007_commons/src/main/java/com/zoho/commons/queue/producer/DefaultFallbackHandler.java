/*
 * Fallback used when none is configured. It logs the topic, key and value of a message that could
 * not be produced at SEVERE and does nothing else.
 */
package com.zoho.commons.queue.producer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultFallbackHandler<K,V> implements PQFallback<K,V>
{
	private static final Logger LOGGER = Logger.getLogger(DefaultFallbackHandler.class.getName());

	@Override
	public void handleFallback(String topic, K key, V value)
	{
		LOGGER.log(Level.SEVERE, "[ZCL-Queue] Failed to produce message - Topic={0}, Key={1}, Value={2}", new Object[]{topic, key, value});
	}
}
