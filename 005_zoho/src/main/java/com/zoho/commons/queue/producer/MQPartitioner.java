package com.zoho.commons.queue.producer;

/**
 * Only MQProducer.send(key, message) calls this, and the key may be null.
 */
public interface MQPartitioner<K> {

	/**
	  * This method will be invoked for message before send.
	  * Partition will be derived based on the return value of this method. The message will be distributed accordingly across the partitions.
	  *
	  * @param key Key for the message
	  * @param partitionCount count of partitions for the topic
	  * @return partition
	  */
	public int partition(K key, int partitionCount);
}
