/*
 * Sends messages to a message-queue topic as byte arrays, using the producer instance registered
 * for the topic name. Each send first checks that the key and message types match the topic's
 * serialization flags. It then passes them through ObjectByteConverter and, for keyed sends, picks
 * a partition from the topic's partitioner.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.MQTopicInfo;
import com.zoho.commons.queue.ObjectByteConverter;
import com.zoho.commons.queue.TopicInfo;
import com.zoho.mqueue.producer.MessageProducer;

public class MQProducer<K, V> extends Producer<K, V> {

	private final MessageProducer<byte[], byte[]> messageProducer;

	public MQProducer(TopicInfo<K, V> topicInfo) throws Exception {
		super(topicInfo);
		this.messageProducer = MessageProducer.getInstance(topicInfo.getName());
	}

	@Override
	public void send(V message) throws Exception {
		validate(null, message);
		messageProducer.send(ObjectByteConverter.serialize(message));
	}

	@Override
	public void send (K key, V message) throws Exception {
		validate(key, message);
		messageProducer.send(ObjectByteConverter.serialize(key), ObjectByteConverter.serialize(message), getPartition(key));
	}

	/**
	 * A null key skips the key checks. For example, with message serialization enabled a byte[]
	 * message is rejected, and with it disabled a String message is rejected. A null message also
	 * fails when serialization is disabled, because null is not an instance of byte[].
	 */
	private void validate(K key, V message) {
		if(key != null) {
			if(((MQTopicInfo<K, V>) topicInfo).isKeySerialize() && (key instanceof byte[])) {
				throw new IllegalArgumentException("Topic with serialization enabled for Key must not have key type byte[]");
			}

			if(!((MQTopicInfo<K, V>) topicInfo).isKeySerialize() && (!(key instanceof byte[]))) {
				throw new IllegalArgumentException("Topic with serialization disabled for key must have key of type byte[]");
			}
		}

		if(((MQTopicInfo<K, V>) topicInfo).isMessageSerialize() && (message instanceof byte[])) {
			throw new IllegalArgumentException("Topic with serialization enabled for Message must not have message type byte[]");
		}

		if(!((MQTopicInfo<K, V>) topicInfo).isMessageSerialize() && (!(message instanceof byte[]))) {
			throw new IllegalArgumentException("Topic with serialization disabled for Message must have message of type byte[]");
		}
	}

	/**
	 * Returns null when no partitioner is configured; otherwise it passes the key and the
	 * producer's current partition count to the partitioner.
	 */
	private Integer getPartition(K key) {
		if(((MQTopicInfo<K, V>) topicInfo).getPartitioner() != null) {
			return ((MQTopicInfo<K, V>) topicInfo).getPartitioner().partition(key, messageProducer.getPartitionCount());
		}

		return null;
	}

}
