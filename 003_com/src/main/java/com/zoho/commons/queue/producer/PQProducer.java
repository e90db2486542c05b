/*
 * Serializes a key and a value into a byte ProducerRecord and sends it through a ZQ producer
 * borrowed from ProducerManager for each attempt. The delivery result arrives in a PQCallBack.
 * handleCallback processes it either on the caller's thread after flush (synchronous) or from the
 * callback (asynchronous). Retriable outcomes are resent after a delay until
 * MAX_PRODUCER_RETRIES_COUNT. After that the record is deserialized and given to the fallback.
 * Configuration and permission outcomes throw instead. Topics named in DIRECT_FALLBACK_TOPICS
 * never reach Kafka and go straight to the fallback.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.PQConstants;
import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.commons.queue.Serializer;
import com.zoho.commons.queue.exception.ZCLQueueException;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;
import com.zoho.queue.agent.producer.ProducerManager;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Producer that sends messages to a Kafka topic through ZQ, retrying failed sends
 * and handing them to the configured fallback once retries are exhausted.
 */
public class PQProducer<K, V> extends Producer<K, V> {
    private static final Logger LOGGER = Logger.getLogger(PQProducer.class.getName());

    private final ZQTopic zqTopic;
    private final boolean isSynchronousProducer;
    private final PQFallback<K, V> fallback;
    /**
     * Fixed at construction from the topic name, so changing it needs a new producer.
     */
    private final boolean isDirectFallback;

    public PQProducer(PQTopicInfo<K, V> pqTopicInfo) {
        super(pqTopicInfo);
        this.zqTopic = pqTopicInfo.getZQTopic();
        this.isSynchronousProducer = pqTopicInfo.getProducerInfo().isSynchronousProducer();
        this.fallback = pqTopicInfo.getProducerInfo().getFallback();
        this.isDirectFallback = PQConstants.DIRECT_FALLBACK_TOPICS.contains(pqTopicInfo.getName());
    }

    /**
     * Sets up the ZQ producer for zqTopic, using the service-wide ZQ properties, which send later
     * borrows through ProducerManager.
     */
    public void initSimplifiedProducers(ZQProducerConfig zqProducerConfig) throws ZQAgentException, IOException {
        ProducerManager.initSimplifiedProducer(zqTopic, ServiceInfoHolder.getZQProperties(), zqProducerConfig);
        LOGGER.log(Level.SEVERE, "[ZCL-Queue] Producer has been initialized for topic {0}" , topicInfo.getName());
    }

    @Override
    public void send(V message) throws ZCLQueueException {
        constructRecordAndSend(null, null,message);
    }

    @Override
    public void send(K key, V message) throws ZCLQueueException {
        constructRecordAndSend(null, key, message);
    }

    @Override
    public void send(Integer partition, V message) throws ZCLQueueException {
        constructRecordAndSend(partition, null, message);
    }

    @Override
    public void send(Integer partition, K key, V message) throws ZCLQueueException {
        constructRecordAndSend(partition, key, message);
    }

    private void constructRecordAndSend(Integer partition, K key, V message) throws ZCLQueueException {
        // A null key stays null, so the record has no key and a fallback for it receives a null
        // key.
        byte[] serializedKey = null;
        if (key != null) {
            Serializer<K> keySerializer = ((PQTopicInfo<K, V>)topicInfo).getKeySerializer();
            serializedKey = keySerializer.serialize(key);
        }

        Serializer<V> valueSerializer = ((PQTopicInfo<K, V>)topicInfo).getValueSerializer();
        byte[] serializedValue = valueSerializer.serialize(message);

        // A null partition leaves the partition choice to the Kafka producer, and the timestamp is
        // the time of serialization.
        ProducerRecord<byte[], byte[]> producerRecord = new ProducerRecord<>(zqTopic.getKafkaTopicWithoutIndex(), partition, System.currentTimeMillis(), serializedKey, serializedValue);

        if (!isDirectFallback) {
            send(producerRecord);
        } else {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Producer is delegating to fallback directly {0}" , topicInfo.getName());
            handleFallback(producerRecord);
        }
    }

    private void send(ProducerRecord<byte[], byte[]> producerRecord) throws ZCLQueueException {
        // The first attempt is numbered 0.
        send(producerRecord, 0);
    }

    private void send(ProducerRecord<byte[], byte[]> producerRecord, Integer retryCount) throws ZCLQueueException {
        ZQSimplifiedKafkaProducer<byte[], byte[]> producer = null;
        try {
            producer = (ZQSimplifiedKafkaProducer<byte[], byte[]>) ProducerManager.borrowProducer(zqTopic);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, String.format("[ZCL-Queue] [ZCL QUEUE ALERT] Exception occurred while borrowing producer for topic [%s]. Producer State - [%s].", topicInfo.getName(), ((PQTopicInfo<K, V>)topicInfo).getProducerState()), exception);
            // Failing to borrow is thrown straight to the caller as CANNOT_BORROW_PRODUCER, with
            // neither retry nor fallback.
            throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_BORROW_PRODUCER, "[ZCL-Queue] Exception occurred while borrowing producer", exception);
        }

        PQCallBack pqCallBack = new PQCallBack(topicInfo.getName(), producer, producerRecord);
        pqCallBack.setSynchronousProducer(isSynchronousProducer);
        // The attempt number rides on the callback because asynchronous handling has no other way
        // to learn it.
        pqCallBack.setRetryCount(retryCount);

        try {
            producer.send(producerRecord, pqCallBack);
            if (isSynchronousProducer) {
                // flush blocks until the send completes, so the callback has stored its outcome
                // before handleCallback reads it below.
                producer.flush();
            }
        } finally {
            // The producer is returned even when send throws; a failure to return it is only
            // logged.
            try {
                ProducerManager.returnProducer(zqTopic, producer);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " [ZCL QUEUE ALERT] [ZCL-Queue] Exception occurred while returning producer", e);
            }
        }

        // In synchronous mode retries, fallback errors and thrown exceptions all reach the caller
        // of send; in asynchronous mode PQCallBack handles them.
        if (isSynchronousProducer) {
            handleCallback(pqCallBack);
        }
    }

    /**
     * Key and value are deserialized back from the record's bytes; a keyless record gives the
     * fallback a null key. Any failure, including one from the fallback itself, becomes
     * FALLBACK_ERROR with the topic name in its info.
     */
    private void handleFallback(ProducerRecord<byte[], byte[]> producerRecord) throws ZCLQueueException {
        try {
            fallback.handleFallback(
                    topicInfo.getName(),
                    producerRecord.key() != null ? ((PQTopicInfo<K, V>)topicInfo).getKeySerializer().deserialize(producerRecord.key()) : null,
                    ((PQTopicInfo<K, V>)topicInfo).getValueSerializer().deserialize(producerRecord.value())
            );
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception occurred while handling fallback for topic " + topicInfo.getName(), exception);
            Map<String, Object> info = new HashMap<>();
            info.put("TOPIC", topicInfo.getName());
            throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.FALLBACK_ERROR, " [ZCL QUEUE ALERT] [ZCL-Queue] Exception occurred while handling fallback. ", info, exception);
        }
    }

    /**
     * Static so that PQCallBack can call it without a producer instance; the producer for retries
     * and fallback is looked up by topic name.
     */
    static void handleCallback(PQCallBack pqCallBack) throws ZCLQueueException {
        PQCallBack.MessageDeliveryOutcome deliveryOutcome = pqCallBack.getMessageDeliveryOutcome();
        switch (deliveryOutcome) {
            case SUCCESS:
                RecordMetadata recordMetadata = pqCallBack.getRecordMetadata();
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Record is sent to kafka successfully in attempt {0}:::: Topic - {1}, Partition - {2}, Offset - {3}, Serialized Key Size - {4}, Serialized Value Size - {5}",
                        new Object[]{pqCallBack.getRetryCount(),
                                recordMetadata.topic(),
                                recordMetadata.partition(),
                                recordMetadata.offset(),
                                recordMetadata.serializedKeySize(),
                                recordMetadata.serializedValueSize()});
                break;
            // These three outcomes are logged as alerts and then fall through to the
            // retry-or-fallback step below.
            case RETRIABLE_ERROR:
            case NON_ZQ_ERROR:
            case UNHANDLED_ZQ_ERROR:
                LOGGER.log(Level.SEVERE,
                        String.format(" [ZCL QUEUE ALERT] [ZCL-Queue] Exception occurred while sending message to kafka for topic [%s] : Delivery Outcome ::: [%s] Attempt [%s] RecordMetaData - [%s] Error - [%s] .", pqCallBack.getTopicName(),
                                deliveryOutcome, pqCallBack.getRetryCount(),
                                pqCallBack.getRecordMetadata(),
                                pqCallBack.getError()), pqCallBack.getException());
                break;
            // Neither retry nor fallback is tried for these; both throw
            // PERMISSION_ERROR_IN_ZQUEUE.
            case INVALID_ZQ_CONFIG_ERROR:
            case PERMISSION_ERROR:
                LOGGER.log(Level.SEVERE,
                        String.format("[ZCL-Queue] Exception occurred while sending message to kafka for topic [%s] : Delivery Outcome ::: [%s] Attempt [%s] RecordMetaData - [%s] Error - [%s] .", pqCallBack.getTopicName(),
                                deliveryOutcome, pqCallBack.getRetryCount(),
                                pqCallBack.getRecordMetadata(),
                                pqCallBack.getError()));
                throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.PERMISSION_ERROR_IN_ZQUEUE, " [ZCL QUEUE ALERT] [ZCL-Queue] Exception occurred while sending message due to improper configuration or permission details");
            default:
                throw new RuntimeException(" [ZCL QUEUE ALERT] [ZCL-Queue] No such Delivery Status" + deliveryOutcome);
        }
        ProducerRecord<byte[], byte[]> producerRecord = pqCallBack.getProducerRecord();
        if (deliveryOutcome == PQCallBack.MessageDeliveryOutcome.RETRIABLE_ERROR
                || deliveryOutcome == PQCallBack.MessageDeliveryOutcome.NON_ZQ_ERROR
                || deliveryOutcome == PQCallBack.MessageDeliveryOutcome.UNHANDLED_ZQ_ERROR) {
            // Attempt k sleeps PRODUCER_RETRY_DELAY_IN_MILLIS[k] and resends as attempt k+1. For a
            // limit of 3, attempts 0, 1 and 2 are retried and attempt 3 goes to the fallback,
            // making four sends in all. The delay table needs at least as many entries as the
            // limit.
            if (pqCallBack.getRetryCount() < PQConstants.MAX_PRODUCER_RETRIES_COUNT) {
                try {
                    Thread.sleep(PQConstants.PRODUCER_RETRY_DELAY_IN_MILLIS[pqCallBack.getRetryCount()]);
                } catch (InterruptedException e) {
                    // An interrupt during the delay ends the retry chain with an unchecked
                    // exception, and the record reaches no fallback.
                    throw new RuntimeException(e);
                }
                PQProducer<?, ?> pqProducer = (PQProducer<?, ?>) PQProducer.getInstance(pqCallBack.getTopicName());
                // In synchronous mode this recurses through send and handleCallback, one level per
                // attempt.
                pqProducer.send(producerRecord, pqCallBack.getRetryCount() + 1);
            } else {
                PQProducer<?, ?> pqProducer = (PQProducer<?, ?>) PQProducer.getInstance(pqCallBack.getTopicName());
                // Retries are used up; a fallback failure surfaces as FALLBACK_ERROR.
                pqProducer.handleFallback(producerRecord);
            }
        }
    }
}
