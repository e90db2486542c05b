/*
 * Binds a topic name to an in-memory producer and consumer pair, and reports its type as
 * IN_MEMORY_QUEUE.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.consumer.InMemoryQConsumer;
import com.zoho.commons.queue.consumer.InMemoryQMessageListener;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.producer.InMemoryQProducer;

public class InMemoryQueueTopicInfo<K, V> extends TopicInfo<K, V> {

    InMemoryQueueTopicInfo(String topicName, int threadCount, int queueSize, Processor<K, V> processor, int transactionTimeout) {
        super(topicName);
        // The producer is handed this topic info itself; the constructor is package-private, so
        // topics of this kind can only be created from within this package.
        this.producer = new InMemoryQProducer<K, V>(this);
        this.consumer = new InMemoryQConsumer<K, V>(topicName, threadCount, queueSize,
                new InMemoryQMessageListener<K, V>(transactionTimeout, processor, topicName));
    }

    @Override
    public QueueConfig.QueueType getQueueType() {
        return QueueConfig.QueueType.IN_MEMORY_QUEUE;
    }

}
