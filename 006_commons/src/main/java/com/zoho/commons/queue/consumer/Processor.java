package com.zoho.commons.queue.consumer;

/**
 * <h3>Processor</h3>
 * This interface is responsible for handling the queue messages by implementing the process() method.
 */
public interface Processor<K, V> {

	/**
	 * <h3>getDataSpaceName</h3>
	 * This method decodes the scope of data-space to which the message belongs to.
	 *
	 * @param key    key of the message received.
	 * @param values values of the message received.
	 * @return the scope ID in which the message can be processed.
	 */
	default String getDataSpaceName(K key, V values) throws Exception {
		// Null means no data-space. The listener then skips the per-message timeout lookup and
		// uses the topic's transaction timeout.
		return null;
	}

	/**
	 * <h3>process</h3>
	 * Process the Message by implementing this method.
	 *
	 * @param key    key of the message received.
	 * @param values values of the message received.
	 */
	void process(K key, V values) throws Exception;

	/**
	 * Null means use the topic's transaction timeout; -1 means leave the timeout unset.
	 */
	default Integer getMessageTxnTimeout(String topicName, K key, V values) {
		return null;
	}
}
