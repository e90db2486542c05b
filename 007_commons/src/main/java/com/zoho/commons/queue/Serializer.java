package com.zoho.commons.queue;

import com.zoho.commons.queue.exception.ZCLQueueException;

/**
 * Implementations named in the configuration need an accessible no-arg constructor because
 * PQTopicSerializer creates them reflectively.
 */
public interface Serializer<T> {
    byte[] serialize(T obj) throws ZCLQueueException;
    T deserialize(byte[] data) throws ZCLQueueException;
}
