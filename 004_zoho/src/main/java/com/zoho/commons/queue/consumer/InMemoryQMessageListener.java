/*
 * Hands each in-memory queue message to a task executor chosen by topic name, and later runs it
 * through the consumer processor inside a bean obtained from Util. submitMessage wraps the key and
 * value in a MessageProcessor task. When the task runs, it asks the processor for the data-space
 * name, looks up the bean using that name and the transaction timeout, and lets the bean process
 * the message. A failure to submit reaches the caller as a ZCLQueueException, while a failure
 * during processing is only logged.
 */
package com.zoho.commons.queue.consumer;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.commons.queue.QueueConfig;
import com.zoho.commons.queue.exception.ZCLQueueException;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryQMessageListener<K, V> {

    private static final Logger LOGGER = Logger.getLogger(InMemoryQMessageListener.class.getName());
    private final int transactionTimeout;
    private final Processor<K, V> consumerProcessor;
    private final String topicName;

    public InMemoryQMessageListener(int transactionTimeout, Processor<K, V> consumerProcessor, String topicName) {
        this.transactionTimeout = transactionTimeout;
        this.consumerProcessor = consumerProcessor;
        this.topicName = topicName;
    }

    /**
     * Package-private entry point. The executor is fetched by topic name on every call, so all
     * messages for one topic share that executor. Any failure, including the lookup or a rejected
     * submission, is logged and then rethrown with the topic and processor class in the error info
     * map.
     */
    void submitMessage(K key, V value) throws ZCLQueueException {
        try {
            TaskExecutor.getExecutor(this.topicName).submit(new MessageProcessor(key, value));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in submitting job : " + this.consumerProcessor.getClass().getName() + ", Topic : " + this.topicName, e);
            Map<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("TOPIC", this.topicName);
            errorInfo.put("CONSUMER_PROCESSOR", this.consumerProcessor.getClass().getName());
            throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_SUBMIT_TASK_IN_EXECUTOR, "[ZCL-Queue] Exception in submitting job ", errorInfo, e);
        }
    }

    /**
     * Declared as an inner class so each task reads the enclosing listener's processor, timeout
     * and topic.
     */
    class MessageProcessor implements Runnable {

        private final K key;
        private final V value;

        MessageProcessor(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        /**
         * Catches every Exception from naming, bean lookup or processing and only logs it. A
         * failing message therefore never propagates to the executor, and nothing here retries it.
         */
        @Override
        public void run() {
            Long startTime = null, processingTime = null;
            QLogsListener.MessageStatus status = null;
            String dataSpaceName = null;
            try {
                startTime = System.currentTimeMillis();
                dataSpaceName = consumerProcessor.getDataSpaceName(key, value);
                ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(dataSpaceName, transactionTimeout);
                consumerProcessorBean.process(consumerProcessor, key, value);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in Processor execution :: Processor class : " + consumerProcessor.getClass().getName() + ", Topic : " + topicName, e);
            } finally {
                processingTime = System.currentTimeMillis() - startTime;
            }
        }

        /**
         * Builds the structured log record for one message. A null data-space name leaves the
         * scope field out rather than storing null.
         */
        private ZLMap getLogDetails(String dataSpaceName, Long startTime, Long processingTime, String status) {
            ZLMap log = new ZLMap();
            log.put("zclq_req_id", LogClientThreadLocal.getRequestID());
            log.put("_c_zc_queuetype", QueueConfig.QueueType.IN_MEMORY_QUEUE.name());
            log.put("_c_zc_classname", consumerProcessor.getClass().getName());
            log.put("_c_zc_starttime", startTime);
            log.put("_c_zc_timetaken", processingTime);
            if (dataSpaceName != null) {
                log.put("_c_zc_scope_id", dataSpaceName);
            }
            log.put("_c_zc_topic", topicName);
            log.put("_c_zc_status", status);
            return log;
        }
    }
}
