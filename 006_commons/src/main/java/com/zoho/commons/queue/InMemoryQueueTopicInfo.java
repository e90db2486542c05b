package com.zoho.commons.queue;

import com.zoho.commons.queue.consumer.InMemoryQConsumer;
import com.zoho.commons.queue.consumer.InMemoryQMessageListener;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.producer.InMemoryQProducer;

import java.util.concurrent.RejectedExecutionHandler;

public class InMemoryQueueTopicInfo<K, V> extends TopicInfo<K, V> {

    InMemoryQueueTopicInfo(String topicName, int threadCount, int queueSize, Processor<K, V> processor, int transactionTimeout, RejectedExecutionHandler rejectedExecutionHandler) {
        super(topicName);
        producer = new InMemoryQProducer<>(this);

        consumer = new InMemoryQConsumer<>(topicName, threadCount, queueSize, new InMemoryQMessageListener<>(transactionTimeout, processor, topicName), rejectedExecutionHandler);
    }

    @Override
    public QueueConfig.QueueType getQueueType() {
        return QueueConfig.QueueType.IN_MEMORY_QUEUE;
    }
}
