/*
 * Configures a topic that stays inside this process: the producer is bound to this topic info, and
 * the consumer gets its own thread count, queue size and a listener that wraps the processor with
 * the given transaction type.
 */
package com.zoho.commons.queue;

import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.queue.consumer.InMemoryQConsumer;
import com.zoho.commons.queue.consumer.InMemoryQMessageListener;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.producer.InMemoryQProducer;

public class InMemoryQueueTopicInfo<K, V> extends TopicInfo<K, V> {
	InMemoryQueueTopicInfo(String topicName, int threadCount, int queueSize, Processor<K, V> processor, TransactionType transactionType) {
		super(topicName);
		this.producer = new InMemoryQProducer<>(this);
		this.consumer = new InMemoryQConsumer<>(topicName, threadCount, queueSize, new InMemoryQMessageListener<>(transactionType, processor));
	}

	@Override
	public QueueConfig.QueueType getQueueType() {
		return QueueConfig.QueueType.IN_MEMORY_QUEUE;
	}
}
