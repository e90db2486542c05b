/*
 * Runs queue messages on a fixed-size task executor that is registered under the topic name, and
 * hands each message to a listener supplied by the caller. The constructor only stores the
 * settings; the executor exists only after start() is called with the topic, thread count, queue
 * bound and rejection policy. consume() passes the key and message straight to the listener's
 * submitMessage, so the listener decides how they reach the executor.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.commons.queue.exception.ZCLQueueException;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h3>InMemoryQConsumer</h3>
 * In Memory Queue Consumer.
 * Uses INQ task executor to consume messages
 **/

public class InMemoryQConsumer<K, V> extends Consumer<K, V> {

	private static final Logger LOGGER = Logger.getLogger(InMemoryQConsumer.class.getName());
	private final String topic;
	private final int queueSize;
	private final InMemoryQMessageListener<K, V> inMemoryQMessageListener;
	/**
	 * Passed unchanged to the executor; it decides what happens when all threads are busy and the
	 * bounded queue is full.
	 */
	private final RejectedExecutionHandler rejectedExecutionHandler;

	/**
	 * <h3>InMemoryQConsumer Constructor</h3>
	 *
	 * @param topic                      Topic of In memory queue
	 * @param threadPoolSize             Thread pool size
	 * @param queueSize                  Underlying queue size
	 * @param inMemoryQMessageListener   Actual implementation of processing will happen here
	 * @param rejectedExecutionHandler Rejection policy
	 */
	public InMemoryQConsumer(String topic, int threadPoolSize, int queueSize,
							 InMemoryQMessageListener<K, V>
									 inMemoryQMessageListener,
							 RejectedExecutionHandler rejectedExecutionHandler) {
		super(threadPoolSize);
		this.topic = topic;
		this.queueSize = queueSize;
		this.inMemoryQMessageListener = inMemoryQMessageListener;
		this.rejectedExecutionHandler = rejectedExecutionHandler;
	}

	@Override
	public void start() {
		try {
			// The executor is keyed by topic, so the name passed here must match the one used when
			// tasks are submitted for this consumer.
			TaskExecutor.newFixedExecutor(topic, threadCount, queueSize, rejectedExecutionHandler);
			LOGGER.log(Level.SEVERE,
					"[ZCL-Queue] Consumers have been started for InMemoryQueue topic {0}. Consumer Count = {1}",
					new Object[]{topic, threadCount});
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception occurred while creating a new task executor for topic " + topic, exception);
			// The topic is attached as error info so that callers can tell which executor failed
			// to start.
			Map<String, Object> errorInfo = new HashMap<>();
			errorInfo.put("TOPIC", topic);
			throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_CREATE_TASK_EXECUTOR, "Exception occurred while creating a new task executor", errorInfo, exception);
		}
	}

	@Override
	public void shutdown() {
	}

	/**
	 * This does not check that start() has run; the listener receives the pair whatever the
	 * executor's state.
	 */
	public void consume(K key, V message) throws ZCLQueueException {
		inMemoryQMessageListener.submitMessage(key, message);
	}

}
