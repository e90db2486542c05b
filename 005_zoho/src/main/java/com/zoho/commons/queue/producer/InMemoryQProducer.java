/*
 * Delivers messages synchronously to the topic's in-memory consumer, which queues them on its
 * executor; sending without a key forwards a null key.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.TopicInfo;
import com.zoho.commons.queue.consumer.InMemoryQConsumer;

public class InMemoryQProducer<K, V> extends Producer<K, V> {

	public InMemoryQProducer(TopicInfo<K, V> topicInfo) {
		super(topicInfo);
	}

	@Override
	public void send(V message) throws Exception {
		send(null, message);
	}

	@Override
	public void send (K key, V message) throws Exception {
		((InMemoryQConsumer<K, V>) topicInfo.getConsumer()).consume(key, message);
	}
}
