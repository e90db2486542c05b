/*
 * Holds one persistent-queue topic: its service and topic names, the ZQTopic handle built from
 * them, and a serializer that the loader attaches after construction.
 */
package com.zoho.commons.queue;

import com.zoho.queue.agent.ZQTopic;

import java.io.IOException;

public class PQTopic {

    private final ZQTopic zqTopic;
    private final String serviceName;
    private final String topicName;
    /**
     * Not final and set after construction, so getPQTopicSerializer returns null until
     * setPQTopicSerializer is called.
     */
    private PQTopicSerializer pqTopicSerializer;

    PQTopic(String serviceName, String topicName) throws IOException {
        // The ZQTopic is built first and can throw IOException, in which case no PQTopic is
        // created.
        zqTopic = new ZQTopic(serviceName, topicName);
        this.serviceName = serviceName;
        this.topicName = topicName;
    }

    public ZQTopic getZqTopic() {
        return zqTopic;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public PQTopicSerializer getPQTopicSerializer() {
        return pqTopicSerializer;
    }

    public void setPQTopicSerializer(PQTopicSerializer pqTopicSerializer) {
        this.pqTopicSerializer = pqTopicSerializer;
    }
}
