/*
 * Stand-in for the host queue agent's producer callback: sorts the outcome of a send into
 * success, retriable, ZQ configuration, permission, other ZQ and non-ZQ errors.
 */
package com.zoho.queue.agent.producer;

import com.zoho.queue.agent.error.ZQAgentException;
import com.zoho.queue.kafka.security.util.Error;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.RetriableException;

public abstract class ZQSimplifiedAbstractCallBack implements Callback {

    protected final ZQSimplifiedKafkaProducer<byte[], byte[]> producer;

    protected final ProducerRecord<byte[], byte[]> producRecord;

    public ZQSimplifiedAbstractCallBack(ZQSimplifiedKafkaProducer<byte[], byte[]> producer, ProducerRecord<byte[], byte[]> producerRecord) {
        this.producer = producer;
        this.producRecord = producerRecord;
    }

    @Override
    public void onCompletion(RecordMetadata recordMetadata, Exception exception) {
        if (exception == null) {
            onSuccessFullComplete(recordMetadata);
        } else if (exception instanceof RetriableException) {
            retryAfterSomeTime(recordMetadata);
        } else if (exception instanceof AuthorizationException || exception instanceof AuthenticationException) {
            onPermissionError(recordMetadata);
        } else if (exception instanceof ZQAgentException) {
            Error error = ((ZQAgentException) exception).getError();
            if (error == Error.INVALID_CONFIGURATION) {
                onInvalidZQConfiguration(recordMetadata, error);
            } else if (error == Error.PERMISSION_DENIED) {
                onPermissionError(recordMetadata);
            } else {
                onUnhandledZQError(recordMetadata, error);
            }
        } else {
            onNonZQError(recordMetadata, exception);
        }
    }

    public abstract void onSuccessFullComplete(RecordMetadata recordMetadata);

    public abstract void retryAfterSomeTime(RecordMetadata recordMetadata);

    public abstract void onInvalidZQConfiguration(RecordMetadata recordMetadata, Error error);

    public abstract void onPermissionError(RecordMetadata recordMetadata);

    public abstract void onUnhandledZQError(RecordMetadata recordMetadata, Error error);

    public abstract void onNonZQError(RecordMetadata recordMetadata, Exception exception);
}
