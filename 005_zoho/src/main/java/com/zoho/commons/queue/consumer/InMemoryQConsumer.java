/*
 * Consumer for an in-process topic: start registers a fixed executor named after the topic, and
 * consume hands each message to the listener, which submits the work to that executor. So start
 * must run before any consume call for the topic.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.taskengine.inmemory.TaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryQConsumer<K, V> extends Consumer<K, V> {

	private static final Logger LOGGER = Logger.getLogger(InMemoryQConsumer.class.getName());

	private final String topic;
	private final int queueSize;
	private final InMemoryQMessageListener<K, V> inMemoryQMessageListener;

	public InMemoryQConsumer(String topic, int threadPoolSize, int queueSize, InMemoryQMessageListener<K, V> inMemoryQMessageListener) {
		super(threadPoolSize);
		this.topic = topic;
		this.queueSize = queueSize;
		this.inMemoryQMessageListener = inMemoryQMessageListener;
	}

	@Override
	public void start() throws Exception {
		// A task rejected because the pool and its queue of queueSize are full is only logged, so
		// that message is not processed.
		TaskExecutor.newFixedExecutor(topic, threadCount, queueSize, (runnable, executor) -> {
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Rejected message :: topic : {0}", topic);
		});
	}

	@Override
	public void shutdown() throws Exception { /* do nothing */ }

	/**
	 * Runs on the producer's thread and returns once the listener has submitted the message.
	 */
	public void consume(K key, V message) throws Exception {
		inMemoryQMessageListener.processMessage(topic, key, message);
	}
}
