/*
 * Records the outcome of one asynchronous send so the sending thread can inspect it afterwards.
 * Each library callback sets deliveryStatus and the metadata. Only the config and unhandled-error
 * callbacks set error, and only the non-queue error callback sets exception, so those getters
 * return null for the other outcomes. DQProducer reads these after flushing and uses the retry
 * count to decide whether to send again.
 */
package com.zoho.commons.queue.producer;

import com.zoho.queue.agent.producer.ZQSimplifiedAbstractCallBack;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.common.kafka.security.util.Error;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;

/**
 * This class used to handle the events after sending the data.
 */
public class DQCallBack extends ZQSimplifiedAbstractCallBack {

    /**
     * One value per callback below, so the producer can switch on the outcome once the send
     * completes.
     */
    protected enum DeliveryStatus {
        SUCCESS,
        RETRIABLE_ERROR,
        INVALID_ZQ_CONFIG_ERROR,
        PERMISSION_ERROR,
        UNHANDLED_ZQ_ERROR,
        NON_ZQ_ERROR
    }

    private RecordMetadata recordMetadata;
    private Error error;
    private Exception exception;
    /**
     * The attempt number passed in by the producer, 0 for the first send; it is never changed
     * after construction.
     */
    private Integer retryCount = 0;
    /**
     * Stays null until one of the callbacks below runs.
     */
    private DeliveryStatus deliveryStatus;

    public DQCallBack(ZQSimplifiedKafkaProducer producer, ProducerRecord record, Integer retryCount) {
        super(producer, record);
        this.retryCount = retryCount;
    }


    public RecordMetadata getRecordMetadata() {
        return recordMetadata;
    }

    public Error getError() {
        return error;
    }

    public Exception getException() {
        return exception;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    @Override
    public void onSuccessFullComplete(RecordMetadata metadata) {
        deliveryStatus = DeliveryStatus.SUCCESS;
        this.recordMetadata = metadata;
    }

    @Override
    public void retryAfterSomeTime(RecordMetadata metadata) {
        deliveryStatus = DeliveryStatus.RETRIABLE_ERROR;
        this.recordMetadata = metadata;
    }

    @Override
    public void onInvalidZQConfiguration(RecordMetadata metadata, Error error) {
        deliveryStatus = DeliveryStatus.INVALID_ZQ_CONFIG_ERROR;
        this.recordMetadata = metadata;
        this.error = error;
    }

    /**
     * Permission errors keep no error object, so getError stays null for this outcome.
     */
    @Override
    public void onPermissionError(RecordMetadata metadata) {
        deliveryStatus = DeliveryStatus.PERMISSION_ERROR;
        this.recordMetadata = metadata;
    }

    @Override
    public void onUnhandledZQError(RecordMetadata metadata, Error error) {
        deliveryStatus = DeliveryStatus.UNHANDLED_ZQ_ERROR;
        this.recordMetadata = metadata;
        this.error = error;
    }

    @Override
    public void onNonZQError(RecordMetadata metadata, Exception exception) {
        deliveryStatus = DeliveryStatus.NON_ZQ_ERROR;
        this.recordMetadata = metadata;
        this.exception = exception;
    }

}
