/*
 * Picks a partition from the key bytes and records each choice with the topic's leader host.
 */
package com.zoho.commons.queue;

import com.zoho.queue.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.queue.shaded.org.apache.kafka.common.Cluster;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Partitioner configured in the test zcl-queue.properties: key bytes' hash over the cluster's partitions; records each call. */
public class RecordingPartitioner implements Partitioner {

    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Override
    public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        int partitions = cluster.partitionsForTopic(topic).size();
        // A null key always maps to 0. Otherwise floorMod keeps the result in 0..partitions-1 even
        // for a negative hash: hash -7 over 3 partitions gives 2. A topic with no partitions would
        // make floorMod throw ArithmeticException.
        int partition = keyBytes == null ? 0 : Math.floorMod(Arrays.hashCode(keyBytes), partitions);
        // The format is "topic partition/partitions leader host", which the produce test splits on
        // space and slash.
        CALLS.add(topic + " " + partition + "/" + partitions + " leader " + cluster.leaderFor(new com.zoho.queue.shaded.org.apache.kafka.common.TopicPartition(topic, partition)).host());
        return partition;
    }

    @Override
    public void close() {
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }
}
