package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.QueueConfig;
import com.zoho.commons.queue.TopicInfo;
import com.zoho.commons.queue.exception.ZCLQueueException;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Producer connects to message queue to publish messages
 *
 * @param <K> the type of partition key used to identify the partition where the message would be published
 * @param <V> the type of the message that would be passed to {@link Producer#send(Object, Object) send(key, value)} API
 */
public abstract class Producer<K, V> {

    private static final Logger LOGGER = Logger.getLogger(Producer.class.getName());

    /**
     * Set once in the constructor and never reassigned; subclasses read the topic's configuration
     * from it when sending.
     */
    protected final TopicInfo<K, V> topicInfo;

    /**
     * Only subclasses can construct a producer; callers are expected to obtain one through
     * getInstance(topic).
     */
    protected Producer(TopicInfo<K, V> topicInfo) {
        this.topicInfo = topicInfo;
    }

    /**
     * Returns {@link Producer} configured for the specified topic name.
     * <p>
     * Looks up the {@link TopicInfo} of the topic through {@link QueueConfig#getTopicInfo(String) getTopicInfo(String)}
     * and returns the {@link Producer} obtained from {@link TopicInfo#getProducer() getProducer()}.
     *
     * @param topic a configured topic name
     * @return a configured {@link Producer} instance
     * @throws ZCLQueueRuntimeException if the specified topic name is not configured
     */
    public static <K, V> Producer<K, V> getInstance(String topic) {
        // A null result means the topic name is not configured, and that is the only case turned
        // into an exception here.
        final TopicInfo<K, V> topicInfo = QueueConfig.getTopicInfo(topic);
        if (topicInfo == null) {
            // The alert is logged before the throw, so it is recorded even when a caller catches
            // the unchecked exception.
            LOGGER.log(Level.SEVERE, " [ZCL-Queue] [ZCL QUEUE ALERT] Unsupported operation, No such topic configured: {0}", new Object[]{topic});
            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.NO_SUCH_TOPIC_CONFIGURED, "[ZCL-Queue] Unsupported operation,No such topic configured: " + topic);
        }
        // The producer comes from TopicInfo, so whether repeated calls for one topic share an
        // instance is decided there, not here.
        return topicInfo.getProducer();
    }

    /**
     * Publishes the message without any partition key; the partition is chosen by the Queue's implementation.
     *
     * @param message the message to be published
     * @throws ZCLQueueException if sending message fails
     */
    public abstract void send(V message) throws ZCLQueueException;

    /**
     * Publishes the message to the partition deduced from the specified partition key
     *
     * @param partitionKey the key by which the appropriate partition where the message is to be sent is deduced
     * @param message      the message to be published
     * @throws ZCLQueueException if sending message fails
     */
    public abstract void send(K partitionKey, V message) throws ZCLQueueException;

    /**
     * Publishes the message to the specified partition, without any partition key
     *
     * @param partitionId the partition where the message is to be sent
     * @param message     the message to be published
     * @throws ZCLQueueException if sending message fails
     */
    public abstract void send(Integer partitionId, V message) throws ZCLQueueException;

    /**
     * Publishes the message to the specified partition, along with a partition key
     *
     * @param partitionId  the partition where the message is to be sent
     * @param partitionKey the partition key that is used to deduce the appropriate partition where the message is to be sent
     * @param message      the message to be published
     * @throws ZCLQueueException if sending message fails
     */
    public abstract void send(Integer partitionId, K partitionKey, V message) throws ZCLQueueException;
}
