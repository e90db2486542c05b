/*
 * Binds an in-memory topic to two parts: a producer that refers back to this topic info, and a
 * consumer that runs the given processor on a pool sized by thread count and queue size. The
 * supplied handler is used whenever that pool rejects work.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.consumer.InMemoryQConsumer;
import com.zoho.commons.queue.consumer.InMemoryQMessageListener;
import com.zoho.commons.queue.consumer.ProcessorInfo;
import com.zoho.commons.queue.producer.InMemoryQProducer;

import java.util.concurrent.RejectedExecutionHandler;

public class InMemoryQueueTopicInfo<K, V> extends TopicInfo<K, V> {

    InMemoryQueueTopicInfo(String topicName, int threadCount, int queueSize, ProcessorInfo<K, V> processorInfo, RejectedExecutionHandler rejectedExecutionHandler) {
        super(topicName);
        producer = new InMemoryQProducer<>(this);

        consumer = new InMemoryQConsumer<>(topicName, threadCount, queueSize, new InMemoryQMessageListener<>(processorInfo, topicName), rejectedExecutionHandler);
    }

    @Override
    public QueueConfig.QueueType getQueueType() {
        return QueueConfig.QueueType.IN_MEMORY_QUEUE;
    }
}
