/*
 * Wraps a PQTopic as a TopicInfo of type ZQUEUE and exposes its ZQTopic and serializers. The
 * producer and consumer start unset; the loader fills them in by calling initProducer and
 * initConsumer after construction.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.consumer.PQConsumer;
import com.zoho.commons.queue.consumer.PQConsumerInfo;
import com.zoho.commons.queue.producer.PQProducer;
import com.zoho.commons.queue.producer.PQProducerInfo;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;

import java.io.IOException;

public class PQTopicInfo<K, V> extends TopicInfo<K, V> {

	private PQTopic pqTopic;

	PQTopicInfo(PQTopic pqTopic) {
		super(pqTopic.getTopicName());
		this.pqTopic = pqTopic;
	}

	public ZQTopic getZQTopic() {
		return pqTopic.getZqTopic();
	}

	@Override
	public QueueConfig.QueueType getQueueType() {
		return QueueConfig.QueueType.ZQUEUE;
	}

	/**
	 * Both serializer getters read through the PQTopic, so setPQTopicSerializer must have been
	 * called on it first, or the null serializer is dereferenced.
	 */
	public Serializer getKeySerializer() {
		return pqTopic.getPQTopicSerializer().getKeySerializer();
	}

	public Serializer getValueSerializer() {
		return pqTopic.getPQTopicSerializer().getValueSerializer();
	}

	public void initProducer(PQProducerInfo pqProducerInfo, ZQProperties zqProperties) throws ZQAgentException, IOException {
		PQProducer<K, V> pqProducer = new PQProducer<>(this, pqProducerInfo);
		pqProducer.initProducers(zqProperties, pqProducerInfo.getZqProducerConfig());
		// The producer field is assigned only after initProducers returns, so a failure leaves it
		// unchanged.
		this.producer = pqProducer;
	}

	public void initConsumer(PQConsumerInfo pqConsumerInfo, ZQProperties zqProperties) throws Exception {
		consumer = new PQConsumer<>(this, zqProperties, pqConsumerInfo);
	}
}
