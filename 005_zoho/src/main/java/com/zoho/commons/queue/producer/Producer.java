package com.zoho.commons.queue.producer;

import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.queue.QueueConfig;
import com.zoho.commons.queue.TopicInfo;

/**
 * Producers are obtained through getInstance from the topic registered in QueueConfig.
 */
public abstract class Producer<K, V> {

	/**
	 * Subclasses cast this to their own topic type; for example, MQProducer casts it to
	 * MQTopicInfo.
	 */
	protected final TopicInfo<K, V> topicInfo;

	protected Producer(TopicInfo<K, V> topicInfo) {
		this.topicInfo = topicInfo;
	}

	public static<K, V> Producer<K, V> getInstance(String topic) {
		TopicInfo<K, V> topicInfo = QueueConfig.getTopicInfo(topic);
		// An unregistered topic fails at once with ZCLException instead of returning null.
		if (topicInfo == null) {
			throw new ZCLException("[ZCL-Queue] Unsupported operation, Consumer not available for topic " + topic);
		}
		return topicInfo.getProducer();
	}

	/**
	  * To produce message to queue
	  * <p>
	  * For MQ topics, message should be of instance {@code byte[]} with serialization disabled and must not be {@code byte[]} with serialization enabled.
	  *
	  * @param message The message
	  * @throws Exception
	  */
	public abstract void send(V message) throws Exception;

	/**
	  * To produce message to queue with its key
	  * <p>
	  * For MQ topics, key will be used for distributing the message across partitions through the {@link MQPartitioner} mapped for the topic.
	  * <p>
	  * For MQ topics, both key and message should be of instance {@code byte[]} with serialization disabled and must not be {@code byte[]} with serialization enabled.
	  *
	  * @param key key message key
	  * @param message The message
	  * @throws java.lang.Exception
	  */
	public abstract void send(K key, V message) throws Exception;

}
