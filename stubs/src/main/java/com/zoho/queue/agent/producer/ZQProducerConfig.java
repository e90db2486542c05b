/*
 * Stand-in for the host queue agent's producer settings: kafka properties, partitioner class and
 * pool sizes.
 */
package com.zoho.queue.agent.producer;

import org.apache.kafka.clients.producer.Partitioner;

import java.util.Map;

public class ZQProducerConfig {
    private final Map<String, Object> kafkaProperties;
    private final Class<? extends Partitioner> partitionerClass;
    private final int corePoolSize;
    private final int maxPoolSize;

    public ZQProducerConfig(Map<String, Object> kafkaProperties, Class<? extends Partitioner> partitionerClass, int corePoolSize, int maxPoolSize) {
        this.kafkaProperties = kafkaProperties;
        this.partitionerClass = partitionerClass;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    public Map<String, Object> getKafkaProperties() {
        return kafkaProperties;
    }

    public Class<? extends Partitioner> getPartitionerClass() {
        return partitionerClass;
    }
}
