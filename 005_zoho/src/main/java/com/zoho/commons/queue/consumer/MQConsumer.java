/*
 * Wraps a message-queue consumer for one topic and consumer group that delivers raw byte arrays to
 * the given listener; start launches it with threadCount threads and shutdown stops it.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;

public class MQConsumer extends Consumer<byte[], byte[]> {

	private final MessageConsumer<byte[], byte[]> messageConsumer;

	public MQConsumer(String topic, int threadCount, String consumerGroup, MessageListener<byte[], byte[]> listener) throws Exception {
		super(threadCount);
		this.messageConsumer = new MessageConsumer<>(topic, consumerGroup, listener);
		this.messageConsumer.setAsByteArray(true);
	}

	@Override
	public void start() throws Exception {
		messageConsumer.start(threadCount);
	}

	@Override
	public void shutdown() {
		messageConsumer.shutdown();
	}
}
