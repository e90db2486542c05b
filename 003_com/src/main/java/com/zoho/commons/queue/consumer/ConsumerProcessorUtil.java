/*
 * processMessage fixes the order: the processor names the data space from key and value, the bean
 * is chosen for that name and the topic's timeout, an optional per-message timeout is looked up,
 * QTimeoutHandler is set, and only then does the bean run the processor.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.bean.MangoBean;

/**
 * Runs one message through the topic's processor: looks up the ST or RT bean for the message's
 * data-space, sets the transaction timeout and calls the processor inside the bean.
 */
public class ConsumerProcessorUtil {

    /**
     * Private, so the class is never instantiated.
     */
    private ConsumerProcessorUtil() {
    }

    /**
     * Exceptions from any step propagate to the caller, which logs them.
     */
    public static <K, V> void processMessage(String topicName, ProcessorInfo<K, V> processorInfo, K key, V value) throws Exception {
        Processor<K, V> consumerProcessor = processorInfo.getConsumerProcessor();
        String dataSpaceName = consumerProcessor.getDataSpaceName(key, value);

        ConsumerProcessorBean<K, V> consumerProcessorBean = Util.getConsumerProcessorBean(dataSpaceName, processorInfo.getTransactionTimeout());

        // A per-message timeout is only asked for when a non-empty data-space name exists.
        // Otherwise null is passed on and the topic's transaction timeout is used.
        Integer transactionTimeout = null;
        if (dataSpaceName != null && !dataSpaceName.isEmpty()) {
            // The processor's own timeout lookup runs inside a biter bean for the same data space;
            // its result, null included, is passed on as is.
            transactionTimeout = MangoBean.newBiter(dataSpaceName).bite(() -> consumerProcessor.getMessageTxnTimeout(topicName, key, value));
        }

        // The timeout must be set before process runs so that it applies to the transaction
        // opened while processing.
        QTimeoutHandler.getInstance(processorInfo).initialize(transactionTimeout);

        consumerProcessorBean.process(consumerProcessor, key, value);
    }
}
