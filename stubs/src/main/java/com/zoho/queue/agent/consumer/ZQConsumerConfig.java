/*
 * Stand-in for the host queue agent's consumer settings: group, client id and kafka properties.
 */
package com.zoho.queue.agent.consumer;

import java.util.Map;

public class ZQConsumerConfig {
    private final String groupId;
    private final String clientId;
    private final Map<String, Object> kafkaProperties;

    public ZQConsumerConfig(String groupId, String clientId, Map<String, Object> kafkaProperties) {
        this.groupId = groupId;
        this.clientId = clientId;
        this.kafkaProperties = kafkaProperties;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getClientId() {
        return clientId;
    }

    public Map<String, Object> getKafkaProperties() {
        return kafkaProperties;
    }

    /** {@code max.poll.records} from the properties, 500 when absent. */
    public int getMaxPollRecords() {
        Object value = kafkaProperties != null ? kafkaProperties.get("max.poll.records") : null;
        return value != null ? Integer.parseInt(value.toString()) : 500;
    }
}
