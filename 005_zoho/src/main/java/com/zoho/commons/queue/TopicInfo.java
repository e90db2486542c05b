/*
 * Base for a configured topic: a fixed name plus the producer and consumer that subclasses assign
 * in their constructors. The static factory picks the subclass from the queue type. In-memory
 * topics get only their thread count, queue size and processor, while MQ topics also get the
 * consumer group, serialization settings and partitioner class.
 */
package com.zoho.commons.queue;

import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.queue.consumer.Consumer;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.producer.MQPartitioner;
import com.zoho.commons.queue.producer.Producer;

public abstract class TopicInfo<K, V>
{

    private final String name;

    /**
     * Null when the topic does not consume, so callers check it before starting or shutting down.
     */
    protected Consumer<K, V> consumer;
    protected Producer<K, V> producer;

    public TopicInfo(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Consumer<K, V> getConsumer()
    {
        return consumer;
    }

    public Producer<K, V> getProducer()
    {
        return producer;
    }

    static <K, V> TopicInfo<K, V> getTopicInfo(
            String topicName,
            QueueConfig.QueueType queueType,
            int threadCount,
            int queueSize,
            String consumerGroup,
            Processor<K, V> consumer,
            boolean keySerialize,
            boolean messageSerialize,
            Class<K> keyClass,
            Class<V> valueClass,
            TransactionType transactionType,
            Class<MQPartitioner<K>> partitionerClass) throws Exception {
        if (QueueConfig.QueueType.IN_MEMORY_QUEUE.equals(queueType))
        {
            return new InMemoryQueueTopicInfo<>(topicName, threadCount, queueSize, consumer,transactionType);
        }
        if (QueueConfig.QueueType.MQUEUE.equals(queueType))
        {
            return new MQTopicInfo<>(topicName, threadCount, consumerGroup, consumer, keySerialize, messageSerialize, keyClass, valueClass, transactionType, partitionerClass);
        }
        // Reached only for a null queue type, because both enum values are handled above.
        throw new IllegalArgumentException("[ZCL-Queue] Unsupported queue type : " + queueType);
    }

    public abstract QueueConfig.QueueType getQueueType();

}
