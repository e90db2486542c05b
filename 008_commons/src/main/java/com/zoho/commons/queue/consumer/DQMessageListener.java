/*
 * Turns each raw byte record from a topic into typed key and message values and hands them to a
 * Processor inside a transaction context chosen per record. It commits only after processing
 * succeeds. Errors from the processor are logged and rethrown, so the record is not reported as
 * handled. Errors reported by the queue library go to handleOtherError, which closes the listener
 * for every typed error except STALE_AUTH_META.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.queue.DQTopicInfo;
import com.zoho.commons.queue.ObjectByteConverter;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.consumer.ZQConsumerConfig;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DQMessageListener<K, V> extends ZQSimplifiedMessageListener {

    private static final Logger LOGGER = Logger.getLogger(DQMessageListener.class.getName());

    private final TransactionType transactionType;
    private final Processor<K, V> consumerProcessor;
    private final DQTopicInfo<K, V> topicInfo;

    public DQMessageListener(DQTopicInfo<K, V> topicInfo, ZQProperties zqProperties, ZQConsumerConfig consumerConfig,
                             TransactionType transactionType, Processor<K, V> consumerProcessor, long pollTimeOut) throws Exception{
        super(topicInfo.getZQTopic(), zqProperties, consumerConfig, pollTimeOut);

        this.transactionType = transactionType;

        this.topicInfo = topicInfo;
        this.consumerProcessor = consumerProcessor;
    }

    @Override
    public boolean processRecords(ConsumerRecord<byte[], byte[]> consumerRecord){
        try {
            // A null key stays null and is never deserialized. When key serialization is off, the
            // raw byte array is cast to K unchecked, so a type mismatch only shows up where the
            // key is used.
            K key = Objects.nonNull(consumerRecord.key()) && topicInfo.isKeySerialize() ?
                    ObjectByteConverter.deserialize(consumerRecord.key(), topicInfo.getKeyClass()) :
                    (K) consumerRecord.key();

            V message = Objects.nonNull(consumerRecord.value()) && topicInfo.isMessageSerialize() ?
                    ObjectByteConverter.deserialize(consumerRecord.value(), topicInfo.getMessageClass()) :
                    (V) consumerRecord.value();

            // The processor picks a data space name from the key and message, and that name
            // together with the transaction type selects the bean that runs process.
            ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(consumerProcessor.getDataSpaceName(key, message),
                    transactionType);

            consumerProcessorBean.process(consumerProcessor, key, message);

            // Reached only when process returns normally; any exception above skips the commit.
            commitFn();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in processing message :: Topic : "+consumerRecord.topic(), e);
            // Wrapping in RuntimeException lets the checked exception escape processRecords, whose
            // signature declares none.
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected boolean handleCommit(){
        return true;
    }

    @Override
    protected void handleOtherError(Exception exception, com.zoho.queue.shaded.common.kafka.security.util.Error error) {
        if (error != null) {
            switch (error) {
                // Stale auth metadata is only logged, and the listener stays open.
                case STALE_AUTH_META:
                    LOGGER.log(Level.SEVERE,
                            "Error occurred while consuming message == ErrorType : {0} Error : {1} Description : {2} : Exception : {3} == ",
                            new Object[]{error, error.type(), error.description(), exception});
                    break;
                default:
                    LOGGER.log(Level.SEVERE,
                            "Error occurred while consuming message == ErrorType : {0} Error : {1} Description : {2} : Exception : {3} == ",
                            new Object[]{error, error.type(), error.description(), exception});
                    // Any other error type closes this listener instance; the other listeners
                    // built by DQConsumer are separate objects and are not closed here.
                    this.close();
                    LOGGER.log(Level.SEVERE,"Consumers are closed successfully");
                    break;
            }
        } else {
            if (exception != null) {
                LOGGER.log(Level.SEVERE,"Exception occurred while consuming message --> ", exception);
            }
        }
    }
}
