/*
 * Wraps each key/value pair in a Runnable and submits it to the executor registered under
 * topicName. The Runnable then calls ConsumerProcessorUtil.processMessage with the shared
 * ProcessorInfo on an executor thread. The two failure kinds are handled differently. A submission
 * failure reaches the caller as a checked ZCLQueueException naming the topic and processor class.
 * An exception thrown during processing is only logged inside the task. topicName and
 * processorInfo are final and are read by every task this listener submits.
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

    /**
     * Shared by all submitted tasks; its processor class name is also used to label errors and log
     * fields.
     */
    private final ProcessorInfo<K, V> processorInfo;

    private final String topicName;

    public InMemoryQMessageListener(ProcessorInfo<K, V> processorInfo, String topicName) {
        this.topicName = topicName;
        this.processorInfo = processorInfo;
    }

    /**
     * Package-private entry used by InMemoryQConsumer.consume. It looks the executor up by name on
     * every call. If nothing was created under topicName, the failure is caught below and reported
     * as CANNOT_SUBMIT_TASK_IN_EXECUTOR.
     */
    void submitMessage(K key, V value) throws ZCLQueueException {
        try {
            TaskExecutor.getExecutor(topicName).submit(new MessageProcessor(key, value));
        } catch (Exception e) {
            // The catch covers any exception from the lookup or the submit call. That includes a
            // rejection thrown back by the executor's rejection handler.
            LOGGER.log(Level.SEVERE, " [ZCL-Queue] [ZCL QUEUE ALERT] Exception in submitting job : " + processorInfo.getConsumerProcessor().getClass().getName() + ", Topic : " + topicName, e);
            Map<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("TOPIC", topicName);
            errorInfo.put("CONSUMER_PROCESSOR", processorInfo.getConsumerProcessor().getClass().getName());
            throw new ZCLQueueException(ZCLQueueException.QueueErrorCode.CANNOT_SUBMIT_TASK_IN_EXECUTOR, "[ZCL-Queue] Exception in submitting job ", errorInfo, e);
        }
    }

    /**
     * A non-static inner class, so each task reads topicName and processorInfo from the listener
     * that created it.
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

        @Override
        public void run() {
            // Boxed Longs start as null so the finally block can tell whether timing began.
            Long startTime = null;
            Long processingTime = null;
            QLogsListener.MessageStatus status = null;
            // Only Exception is caught, so an Error thrown by the processor still reaches the
            // executor thread.
            try {
                startTime = System.currentTimeMillis();
                ConsumerProcessorUtil.processMessage(topicName, processorInfo, key, value);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "[ZCL-Queue] Exception in Processor execution :: Processor class : " + processorInfo.getConsumerProcessor().getClass().getName() + ", Topic : " + topicName, e);
            } finally {
                processingTime = System.currentTimeMillis() - startTime;
            }
        }

        /**
         * Builds the log field map. The request id comes from the thread-local of whichever thread
         * calls it. The queue type is fixed to IN_MEMORY_QUEUE, and the scope field is added only
         * when dataSpaceName is non-null.
         */
        private ZLMap getLogDetails(String dataSpaceName, Long startTime, Long processingTime, String status) {
            ZLMap log = new ZLMap();

            log.put("zclq_req_id", LogClientThreadLocal.getRequestID());        //No I18N
            log.put("_c_zc_queuetype", QueueConfig.QueueType.IN_MEMORY_QUEUE.name());       //No I18N
            log.put("_c_zc_classname", processorInfo.getConsumerProcessor().getClass().getName());  //No I18N
            log.put("_c_zc_starttime", startTime);                                                  //No I18N
            log.put("_c_zc_timetaken", processingTime);                                             //No I18N
            if (dataSpaceName != null) {
                log.put("_c_zc_scope_id", dataSpaceName);                           //No I18N
            }
            log.put("_c_zc_topic", topicName);                              //No I18N
            log.put("_c_zc_status", status);                                            //No I18N
            return log;
        }
    }
}
