/*
 * Pairs a consumer processor with its transaction timeout so both can be passed together to the
 * listener, Util and QTimeoutHandler. A timeout of -1 is treated by those classes as none
 * configured.
 */
package com.zoho.commons.queue.consumer;

public class ProcessorInfo<K, V> {
    private final Processor<K, V> consumerProcessor;
    private final int transactionTimeout;

    public ProcessorInfo(Processor<K, V> consumerProcessor, int transactionTimeout) {
        this.consumerProcessor = consumerProcessor;
        this.transactionTimeout = transactionTimeout;
    }

    public Processor<K, V> getConsumerProcessor() {
        return consumerProcessor;
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }
}
