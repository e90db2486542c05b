/*
 * Collects two optional Kafka consumer overrides and turns them into a property map keyed by the
 * standard Kafka consumer property names. Unset values stay null and are left out of the map.
 */
package com.zoho.commons.queue.consumer;

import java.util.HashMap;
import java.util.Map;

public class KafkaConsumerConfig {

    private Integer maxPollRecords = null;
    private Integer maxPollIntervalMs = null;

    public void setMaxPollRecords(Integer maxPollRecords) {
        this.maxPollRecords = maxPollRecords;
    }

    public void setMaxPollIntervalMs(Integer maxPollIntervalMs) {
        this.maxPollIntervalMs = maxPollIntervalMs;
    }

    public Map<String, Object> getConfigMap(){

        Map<String, Object> kafkaConsumerConfigMap = new HashMap<>();
        if(this.maxPollRecords != null){
            kafkaConsumerConfigMap.put("max.poll.records",this.maxPollRecords);
        }
        if(this.maxPollIntervalMs != null){
            kafkaConsumerConfigMap.put("max.poll.interval.ms",this.maxPollIntervalMs);
        }
        // Returns null instead of an empty map when neither value is set, so callers must handle
        // null. Example: only setMaxPollRecords(500) gives {max.poll.records=500}.
        return kafkaConsumerConfigMap.isEmpty()?null:kafkaConsumerConfigMap;
    }
}
