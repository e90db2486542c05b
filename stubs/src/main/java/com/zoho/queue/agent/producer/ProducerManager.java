/*
 * Stand-in for the host queue agent's producer registry: one thread-safe producer per topic,
 * built with the configured partitioner, handed out by borrow/return.
 */
package com.zoho.queue.agent.producer;

import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;
import com.zoho.queue.kafka.security.util.Error;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.clients.producer.internals.DefaultPartitioner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProducerManager {

    private static final Map<ZQTopic, ZQSimplifiedKafkaProducer<?, ?>> PRODUCERS = new ConcurrentHashMap<>();

    public static void initSimplifiedProducer(ZQTopic zqTopic, ZQProperties zqProperties, ZQProducerConfig config) throws ZQAgentException, IOException {
        Class<? extends Partitioner> partitionerClass = config.getPartitionerClass() != null ? config.getPartitionerClass() : DefaultPartitioner.class;
        Partitioner partitioner;
        try {
            partitioner = partitionerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ZQAgentException(Error.INVALID_CONFIGURATION, "Cannot create partitioner " + partitionerClass.getName() + " : " + e);
        }
        Map<String, Object> properties = config.getKafkaProperties() != null ? new HashMap<>(config.getKafkaProperties()) : new HashMap<>();
        partitioner.configure(properties);
        ZQSimplifiedKafkaProducer<?, ?> old = PRODUCERS.put(zqTopic, new ZQSimplifiedKafkaProducer<>(zqTopic.getKafkaTopicWithoutIndex(), partitioner));
        if (old != null) {
            old.close();
        }
    }

    public static ZQSimplifiedKafkaProducer<?, ?> borrowProducer(ZQTopic zqTopic) throws ZQAgentException {
        ZQSimplifiedKafkaProducer<?, ?> producer = PRODUCERS.get(zqTopic);
        if (producer == null) {
            throw new ZQAgentException(Error.INVALID_CONFIGURATION, "Producer not initialized for topic " + zqTopic);
        }
        return producer;
    }

    public static void returnProducer(ZQTopic zqTopic, ZQSimplifiedKafkaProducer<?, ?> producer) {
        // One shared thread-safe producer per topic: nothing to give back.
    }
}
