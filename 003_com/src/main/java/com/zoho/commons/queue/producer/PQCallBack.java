/*
 * Receives ZQ's delivery result for one record. Each callback method stores its outcome, plus the
 * metadata, error or exception it got, and then calls handleCallBack. For asynchronous producers
 * handleCallBack passes itself straight to PQProducer.handleCallback. For synchronous producers it
 * returns, and PQProducer.send reads the stored outcome after flush. retryCount carries the
 * attempt number so that a retry or fallback can follow.
 */
package com.zoho.commons.queue.producer;

import com.zoho.queue.agent.producer.ZQSimplifiedAbstractCallBack;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PQCallBack extends ZQSimplifiedAbstractCallBack {

    private static final Logger LOGGER = Logger.getLogger(PQCallBack.class.getName());

    private final String topicName;

    /**
     * Defaults to false, so PQProducer sets it before sending; otherwise a synchronous send would
     * be handled twice.
     */
    private boolean isSynchronousProducer;

    private RecordMetadata recordMetadata;

    private com.zoho.queue.kafka.security.util.Error error;

    private Exception exception;

    /**
     * Each callback method sets exactly one of these; PQProducer.handleCallback picks retry,
     * fallback or an exception from it.
     */
    protected enum MessageDeliveryOutcome {
        SUCCESS,
        RETRIABLE_ERROR,
        INVALID_ZQ_CONFIG_ERROR,
        PERMISSION_ERROR,
        UNHANDLED_ZQ_ERROR,
        NON_ZQ_ERROR
    }

    /**
     * 0 for the first attempt; PQProducer also uses it to index its retry delay table.
     */
    private Integer retryCount = 0;

    private MessageDeliveryOutcome messageDeliveryOutcome;

    public PQCallBack(String topicName, ZQSimplifiedKafkaProducer zqProducer, ProducerRecord producerRecord) {
        super(zqProducer, producerRecord);
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }

    ProducerRecord<byte[], byte[]> getProducerRecord() {
        // producRecord is the record held by the superclass; retries resend it and the fallback
        // deserializes it.
        return producRecord;
    }

    RecordMetadata getRecordMetadata() {
        return recordMetadata;
    }

    com.zoho.queue.kafka.security.util.Error getError() {
        return error;
    }

    Exception getException() {
        return exception;
    }

    MessageDeliveryOutcome getMessageDeliveryOutcome() {
        return messageDeliveryOutcome;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public void setSynchronousProducer(boolean isSynchronousProducer) {
        this.isSynchronousProducer = isSynchronousProducer;
    }

    @Override
    public void onSuccessFullComplete(RecordMetadata recordMetadata) {
        messageDeliveryOutcome = MessageDeliveryOutcome.SUCCESS;
        this.recordMetadata = recordMetadata;
        handleCallBack();
    }

    @Override
    public void retryAfterSomeTime(RecordMetadata recordMetadata) {
        messageDeliveryOutcome = MessageDeliveryOutcome.RETRIABLE_ERROR;
        this.recordMetadata = recordMetadata;
        handleCallBack();
    }

    @Override
    public void onInvalidZQConfiguration(RecordMetadata recordMetadata, com.zoho.queue.kafka.security.util.Error error) {
        messageDeliveryOutcome = MessageDeliveryOutcome.INVALID_ZQ_CONFIG_ERROR;
        this.recordMetadata = recordMetadata;
        this.error = error;
        handleCallBack();
    }

    @Override
    public void onPermissionError(RecordMetadata recordMetadata) {
        messageDeliveryOutcome = MessageDeliveryOutcome.PERMISSION_ERROR;
        this.recordMetadata = recordMetadata;
        handleCallBack();
    }

    @Override
    public void onUnhandledZQError(RecordMetadata recordMetadata, com.zoho.queue.kafka.security.util.Error error) {
        messageDeliveryOutcome = MessageDeliveryOutcome.UNHANDLED_ZQ_ERROR;
        this.recordMetadata = recordMetadata;
        this.error = error;
        handleCallBack();
    }

    @Override
    public void onNonZQError(RecordMetadata recordMetadata, Exception exception) {
        messageDeliveryOutcome = MessageDeliveryOutcome.NON_ZQ_ERROR;
        this.recordMetadata = recordMetadata;
        this.exception = exception;
        handleCallBack();
    }

    /**
     * Exceptions from asynchronous handling, including retry and fallback failures, are logged
     * here and not passed back to ZQ.
     */
    private void handleCallBack() {
        if (isSynchronousProducer) {
            return;
        }
        try {
            PQProducer.handleCallback(this);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, " [ZCL QUEUE ALERT] [ZCL-Queue] Exception occurred in asynchronous callback ", exception);
        }
    }
}
