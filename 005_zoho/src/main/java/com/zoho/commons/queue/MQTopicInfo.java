/*
 * Holds the message-queue form of a topic: a producer built over this object, an optional
 * consumer, and the key and message serialization settings and partitioner. The producer and the
 * message listener both receive this instance, so they read these settings back through the
 * getters.
 */
package com.zoho.commons.queue;

import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.queue.consumer.MQConsumer;
import com.zoho.commons.queue.consumer.MQMessageListener;
import com.zoho.commons.queue.consumer.Processor;
import com.zoho.commons.queue.producer.MQPartitioner;
import com.zoho.commons.queue.producer.MQProducer;

public class MQTopicInfo <K, V> extends TopicInfo<K, V>
{
    private final boolean keySerialize;
    private final boolean messageSerialize;
    private final Class<K> keyClass;
    private final Class<V> messageClass;
    private final MQPartitioner<K> partitioner;

    MQTopicInfo (
            String topicName,
            int threadCount,
            String consumerGroup,
            Processor<K, V> processor,
            boolean keySerialize,
            boolean messageSerialize,
            Class<K> keyClass,
            Class<V> valueClass,
            TransactionType transactionType,
            Class<MQPartitioner<K>> partitionerClass) throws Exception {
        super(topicName);
        producer = new MQProducer<>(this);
        // A null processor means consumers are not started for this topic. The consumer then stays
        // null, and QueueConfig skips it when starting or shutting down.
        this.consumer = processor != null ? new MQConsumer(topicName, threadCount, consumerGroup, new MQMessageListener<>(this, transactionType, processor)) : null;
        this.keySerialize = keySerialize;
        this.messageSerialize = messageSerialize;
        this.keyClass = keyClass;
        this.messageClass = valueClass;
        if (partitionerClass != null) {
            // The class comes from configuration as a raw type, so the generic bound is checked
            // here at runtime before the class is instantiated.
            if (!MQPartitioner.class.isAssignableFrom(partitionerClass)) {
                throw new ZCLException(partitionerClass.getName() + " must implement " + MQPartitioner.class.getName());
            }

            // Class.newInstance needs an accessible no-argument constructor and rethrows whatever
            // that constructor throws.
            this.partitioner =  partitionerClass.newInstance();
        }
        else {
            this.partitioner = null;
        }
    }

    public Class<K> getKeyClass() {
        return keyClass;
    }

    public Class<V> getMessageClass() {
        return messageClass;
    }

    public boolean isKeySerialize() {
        return keySerialize;
    }

    public boolean isMessageSerialize() {
        return messageSerialize;
    }

    public MQPartitioner<K> getPartitioner() {
        return partitioner;
    }

    @Override
    public QueueConfig.QueueType getQueueType()
    {
        return QueueConfig.QueueType.MQUEUE;
    }

}
