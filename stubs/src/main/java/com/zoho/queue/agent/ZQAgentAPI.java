/*
 * Stand-in for the host queue agent's topic metadata API, answered by the in-process broker.
 */
package com.zoho.queue.agent;

import com.zoho.queue.agent.error.ZQAgentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZQAgentAPI {

    public static Map<String, Object> getTopicInfo(String service, String topic) throws ZQAgentException, IOException {
        ZQTopic zqTopic = new ZQTopic(service, topic);
        // The agent asks the queue server at zq.server.domain (the production server when unset).
        LocalBroker.getInstance().recordLookup(zqTopic.getKafkaTopicWithoutIndex(), System.getProperty("zq.server.domain"));
        Map<String, Object> info = new HashMap<>();
        info.put("service", service);
        info.put("topic", topic);
        info.put("kafkaTopic", zqTopic.getKafkaTopicWithoutIndex());
        info.put("totalNumberOfPartitions", LocalBroker.getInstance().partitionCount(zqTopic.getKafkaTopicWithoutIndex()));
        return info;
    }
}
