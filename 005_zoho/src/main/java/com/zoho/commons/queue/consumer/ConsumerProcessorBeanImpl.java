/*
 * Passes the key and message straight to the given processor, adding no handling of its own.
 */
package com.zoho.commons.queue.consumer;

public class ConsumerProcessorBeanImpl<K, V> implements ConsumerProcessorBean<K, V> {

	@Override
	public void process(Processor<K, V> processor, K key, V message) throws Exception {
		processor.process(key, message);
	}
}
