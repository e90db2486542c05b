package com.zoho.commons.queue.consumer;

/**
 * Implementations are looked up by transaction type and dataspace through Util, not created
 * directly.
 */
public interface ConsumerProcessorBean<K, V> {

	/**
	  * Invokes consumer processor's {@link Processor#process(Object, Object) process} method.
	  *
	  * @param consumerProcessor Reference to the processor class provided while topic creation
	  * @param key Key for the message
	  * @param message the message
	  * @throws Exception Process failure exception
	  */
	public abstract void process(Processor<K, V> consumerProcessor, K key, V message) throws Exception;
}
