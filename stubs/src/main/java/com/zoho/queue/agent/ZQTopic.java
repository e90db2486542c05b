/*
 * Stand-in for the host queue agent's topic handle: a service and a topic name, mapped to the
 * kafka topic "<service>_<topic>" of the in-process broker (LocalBroker).
 */
package com.zoho.queue.agent;

import java.io.IOException;
import java.util.Objects;

public class ZQTopic {
    private final String service;
    private final String topic;

    public ZQTopic(String service, String topic) throws IOException {
        if (service == null || service.isEmpty() || topic == null || topic.isEmpty()) {
            throw new IOException("Service and topic are required : service=" + service + ", topic=" + topic);
        }
        this.service = service;
        this.topic = topic;
    }

    public String getKafkaTopicWithoutIndex() {
        return service + "_" + topic;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZQTopic && service.equals(((ZQTopic) o).service) && topic.equals(((ZQTopic) o).topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(service, topic);
    }

    @Override
    public String toString() {
        return getKafkaTopicWithoutIndex();
    }
}
