/*
 * Delivers each message at once on the caller's thread by calling the topic consumer's consume
 * method. Sends without a key pass a null key, and the partition argument is dropped.
 */
package com.zoho.commons.queue.producer;

import com.zoho.commons.queue.TopicInfo;
import com.zoho.commons.queue.consumer.InMemoryQConsumer;
import com.zoho.commons.queue.exception.ZCLQueueException;

/**
 * Producer that hands every message directly to the topic's in-memory consumer.
 * Partition indexes are ignored.
 */
public class InMemoryQProducer<K, V> extends Producer<K, V> {
    public InMemoryQProducer(TopicInfo<K, V> topicInfo) {
        super(topicInfo);
    }

    @Override
    public void send(V message) throws ZCLQueueException {
        doSend(null, message);
    }

    @Override
    public void send(K key, V message) throws ZCLQueueException {
        doSend(key, message);
    }

    @Override
    public void send(Integer partition, V message) throws ZCLQueueException {
        doSend(null, message);
    }

    @Override
    public void send(Integer partition, K key, V message) throws ZCLQueueException {
        doSend(key, message);
    }

    /**
     * The topic's consumer must be an InMemoryQConsumer, or the cast throws ClassCastException.
     */
    private void doSend(K key, V message) throws ZCLQueueException {
        ((InMemoryQConsumer) topicInfo.getConsumer()).consume(key, message);
    }
}
