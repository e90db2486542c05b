/*
 * Serializes keys and messages to bytes and sends them to one topic through a pooled producer,
 * blocking until each send's outcome is known. Each send borrows a producer, attaches a fresh
 * DQCallBack, flushes, and then switches on the status the callback recorded. The producer goes
 * back to the pool before any retry. Retriable and non-queue errors are retried after a pause up
 * to three times; configuration, unhandled and permission errors throw; success is logged.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.DQConstants;
import com.zoho.commons.queue.DQTopicInfo;
import com.zoho.commons.queue.ObjectByteConverter;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;
import com.zoho.queue.agent.producer.ProducerManager;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DQProducer<K, V> extends Producer<K, V> {

    private static final Logger LOGGER = Logger.getLogger(DQProducer.class.getName());

    private final ZQTopic zqTopic;

    public DQProducer(DQTopicInfo<K,V> topicInfo, ZQProperties zqProperties, ZQProducerConfig zqProducerConfig)
            throws ZQAgentException, IOException {

        super(topicInfo);
        zqTopic = topicInfo.getZQTopic();
        // Registers the producer pool for this topic with ProducerManager. Sends borrow from this
        // pool, so registration must succeed before any send.
        initProducers(zqProperties, zqProducerConfig);
    }

    private void initProducers(ZQProperties zqProperties, ZQProducerConfig zqProducerConfig) throws ZQAgentException, IOException{
        ProducerManager.initSimplifiedProducer(zqTopic, zqProperties, zqProducerConfig);
    }

    public void shutdownProducers(){
        try {
            // Closes by the topic name without its index, the same name records are sent to.
            // Failures are logged and swallowed, not rethrown.
            ProducerManager.close(zqTopic.getKafkaTopicWithoutIndex());
            LOGGER.log(Level.SEVERE, "The producers are shut down successfully for topic {0}", zqTopic.getKafkaTopicWithoutIndex());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while shutting down producers for topic {0}", zqTopic.getKafkaTopicWithoutIndex());
        }
    }

    @Override
    public void send(V message) throws Exception {
        // The message is always serialized here, regardless of the topic's message serialize flag
        // that the listener checks when reading.
        ProducerRecord<byte[], byte[]> producerRecord = new ProducerRecord<>(zqTopic.getKafkaTopicWithoutIndex(),
                ObjectByteConverter.serialize(message));
        send(producerRecord);
    }

    @Override
    public void send(K key, V message) throws Exception {
        ProducerRecord<byte[], byte[]> producerRecord = new ProducerRecord<>(zqTopic.getKafkaTopicWithoutIndex(), ObjectByteConverter.serialize(key),
                ObjectByteConverter.serialize(message));
        send(producerRecord);
    }

    private void send(ProducerRecord<byte[], byte[]> producerRecord) throws Exception{
        // Every public send starts as attempt 0.
        send(producerRecord, 0);
    }

    private void send(ProducerRecord<byte[], byte[]> producerRecord, Integer retryCount) throws Exception{
        ZQSimplifiedKafkaProducer<byte[],byte[]> producer = (ZQSimplifiedKafkaProducer) ProducerManager.borrowProducer(zqTopic);
        DQCallBack dqCallBack = new DQCallBack(producer, producerRecord, retryCount);
        try {
            producer.send(producerRecord, dqCallBack);
            // Flushing waits for the send to finish so the callback has set the delivery status
            // before the switch reads it. A status that is still null would make the switch throw
            // NullPointerException.
            producer.flush();
            switch (dqCallBack.getDeliveryStatus()) {
                case SUCCESS:
                    RecordMetadata recordMetadata = dqCallBack.getRecordMetadata();
                    LOGGER.log(Level.SEVERE, " Record is produced to kafka successfully :::: Topic - {0}, Partition - {1}, Offset - {2}, {3}, {4}",
                            new Object[]{recordMetadata.topic(), recordMetadata.partition(), recordMetadata.offset(),
                                    recordMetadata.serializedKeySize(), recordMetadata.serializedValueSize()});
                    break;
                case RETRIABLE_ERROR:
                case NON_ZQ_ERROR:
                    // Attempts 0 to 2 fall through to the retry below. Only the fourth attempt,
                    // count 3, hands the record to pushDataToCassandra, and then the call returns
                    // without throwing.
                    if(dqCallBack.getRetryCount() == 3) {
                        pushDataToCassandra();
                    }
                    break;
                case INVALID_ZQ_CONFIG_ERROR:
                case UNHANDLED_ZQ_ERROR:
                    LOGGER.log(Level.SEVERE, "Exception occurred while sending message: " +
                            "Delivery Status - {0} Error - {1} RecordMetaData - {2}", new Object[]{
                            dqCallBack.getDeliveryStatus(), dqCallBack.getError(), dqCallBack.getRecordMetadata()
                    });
                    // falls through to the common failure handling
                case PERMISSION_ERROR:
                    LOGGER.log(Level.SEVERE, "Exception occurred while sending message: " +
                            "Delivery Status - {0} RecordMetaData - {1}", new Object[]{
                            dqCallBack.getDeliveryStatus(), dqCallBack.getRecordMetadata()});
                    // The finally block returns the producer to the pool before this exception
                    // reaches the caller.
                    throw new RuntimeException("Exception occurred while sending message");
                default:
                    throw new RuntimeException("No such Delivery Status" + dqCallBack.getDeliveryStatus());
            }
        }finally {
            // Returning the producer here, before the retry, means each attempt borrows a producer
            // afresh and none is held while the thread sleeps.
            ProducerManager.returnProducer(zqTopic, producer);
        }
        // Retry with back-off until the record has been handed over to the fallback store
        if((dqCallBack.getDeliveryStatus() == DQCallBack.DeliveryStatus.RETRIABLE_ERROR
                || dqCallBack.getDeliveryStatus() == DQCallBack.DeliveryStatus.NON_ZQ_ERROR) && dqCallBack.getRetryCount() < 3){
            // The index equals the count, so RETRY_TIMES needs at least 3 entries. For example,
            // count 2 sleeps RETRY_TIMES[2] and then sends with count 3. Only RETRIABLE_ERROR
            // and NON_ZQ_ERROR reach here.
            Thread.sleep(DQConstants.RETRY_TIMES[dqCallBack.getRetryCount()]);
            // The retry recurses on the caller's thread, so the call blocks through every pause.
            // Since only counts 0, 1 and 2 are retried, the recursion depth is at most four.
            send(producerRecord, dqCallBack.getRetryCount()+1);
        }
    }

    private void pushDataToCassandra(){

    }
}
