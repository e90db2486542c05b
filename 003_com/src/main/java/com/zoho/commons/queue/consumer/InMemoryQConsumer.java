/*
 * Creates a fixed-size task executor registered under one in-memory topic name, then passes each
 * incoming key/value pair to an InMemoryQMessageListener, which submits it to that executor. start
 * must run before consume, because submission looks the executor up by name. The listener's topic
 * name must therefore match the topic given here. A hasStarted flag makes a repeated start only
 * log. Executor-creation failures are rethrown as ZCLQueueRuntimeException carrying the topic.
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

public class InMemoryQConsumer<K, V> extends Consumer<K, V> {

    private static final Logger LOGGER = Logger.getLogger(InMemoryQConsumer.class.getName());

    /**
     * Name the executor is registered under in TaskExecutor; it is also used in every log line and
     * error map.
     */
    private final String topic;
    /**
     * Passed to TaskExecutor.newFixedExecutor together with the thread count when the executor is
     * created.
     */
    private final int queueSize;
    /**
     * Set only by start and never reset by shutdown, so once the executor exists, later start
     * calls only log.
     */
    private boolean hasStarted = false;
    private final InMemoryQMessageListener<K, V> inMemoryQMessageListener;
    /**
     * Handed to the executor at creation as the standard hook for tasks that an executor cannot
     * accept.
     */
    private final RejectedExecutionHandler rejectedExecutionHandler;

    public InMemoryQConsumer(final String topic, int threadPoolSize, int queueSize, final InMemoryQMessageListener<K, V> inMemoryQMessageListener, final RejectedExecutionHandler rejectedExecutionHandler) {
        super(threadPoolSize);
        this.topic = topic;
        this.queueSize = queueSize;
        this.inMemoryQMessageListener = inMemoryQMessageListener;
        this.rejectedExecutionHandler = rejectedExecutionHandler;
    }

    @Override
    public void start() {
        try {
            if (!hasStarted) {
                // Runs at most once per consumer instance because of the hasStarted check above.
                TaskExecutor.newFixedExecutor(topic, threadCount, queueSize, rejectedExecutionHandler);
                hasStarted = true;
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers have been started for InMemoryQueue topic {0}. Consumer Count = {1}", new Object[]{topic, threadCount});
            } else {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers have already been started for InMemoryQueue topic {0}. Consumer Count = {1}", new Object[]{topic, threadCount});
            }
        } catch (Exception e) {
            // Any exception, whether from TaskExecutor or the logging, becomes an unchecked
            // CANNOT_CREATE_TASK_EXECUTOR error with the topic in errorInfo; hasStarted stays
            // false, so start can be retried.
            LOGGER.log(Level.SEVERE, " [ZCL-Queue] [ZCL QUEUE ALERT] Exception occurred while creating a new task executor for topic " + topic, e);
            Map<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("TOPIC", topic);
            throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_CREATE_TASK_EXECUTOR, "Exception occurred while creating a new task executor", errorInfo, e);
        }
    }

    @Override
    public void shutdown() {

    }

    /**
     * Returns once the message is queued, not once it is processed; processing happens later on an
     * executor thread.
     */
    public void consume(K key, V value) throws ZCLQueueException {
        inMemoryQMessageListener.submitMessage(key, value);
    }
}
