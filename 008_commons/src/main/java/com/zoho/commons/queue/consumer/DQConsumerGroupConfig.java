/*
 * Holds the settings for one consumer group: group id, processor, transaction type, thread count,
 * consumer config map and poll timeout. Only the first constructor is public. It chains through
 * the other two, filling in a null config map and a poll timeout of 1000, so callers outside the
 * class cannot set either value.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.db.rdbms.util.TransactionType;

import java.util.Map;

public class DQConsumerGroupConfig<K, V> {

    private String groupId;
    private String clientId;

    private Map<String, Object> consumerConfigMap;

    private long pollTimeOut;
    private TransactionType transactionType;

    private Processor<K, V> consumerProcessor;

    /**
     * DQConsumer reads this to size its listener array, building one listener per unit.
     */
    private int threadCount;

    public DQConsumerGroupConfig(String groupId, TransactionType transactionType,
                                 Processor<K, V> consumerProcessor, int threadCount){
        this(groupId, transactionType, consumerProcessor, threadCount, null);
    }

    private DQConsumerGroupConfig(String groupId, TransactionType transactionType,
                                  Processor<K, V> consumerProcessor, int threadCount, Map<String, Object> consumerConfigMap) {
        this(groupId, transactionType, consumerProcessor, threadCount, consumerConfigMap, 1000L);
    }

    private DQConsumerGroupConfig(String groupId, TransactionType transactionType, Processor<K, V> consumerProcessor,
                        int threadCount, Map<String, Object> consumerConfigMap, long pollTimeOut) {

        this.groupId = groupId;
        // The client id is never supplied separately; it always equals the group id, so every
        // listener built from this config reports the same client id.
        this.clientId = this.groupId;
        this.consumerConfigMap = consumerConfigMap;
        this.pollTimeOut = pollTimeOut;

        this.transactionType = transactionType;
        this.consumerProcessor = consumerProcessor;
        this.threadCount = threadCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getClientId() {
        return clientId;
    }

    public Map<String, Object> getConsumerConfigMap() {
        return consumerConfigMap;
    }

    public long getPollTimeOut() {
        return pollTimeOut;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public Processor<K, V> getConsumerProcessor() {
        return consumerProcessor;
    }

    public int getThreadCount() {
        return threadCount;
    }
}
