/*
 * Stand-in for the ZQ/Kafka cluster behind the host queue agent: an in-process broker holding,
 * per kafka topic, one in-memory log per partition, and per consumer group the members, the
 * partition split and the committed offsets. Built on the relocated kafka-clients types.
 */
package com.zoho.queue.agent;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LocalBroker {

    private static final LocalBroker INSTANCE = new LocalBroker();
    private static final Node NODE = new Node(0, "localhost", 9092);

    private int defaultPartitionCount = Integer.getInteger("zq.broker.partitions", 3);
    private final Map<String, Integer> partitionCounts = new HashMap<>();
    private final Map<String, List<List<ConsumerRecord<Object, Object>>>> logs = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Deque<Exception> injectedFailures = new ArrayDeque<>();
    private final Map<String, String> lookupServers = new HashMap<>();

    private static final class Group {
        final List<Object> members = new ArrayList<>();
        final Map<Integer, Long> committed = new HashMap<>();
        int generation;
    }

    private LocalBroker() {
    }

    public static LocalBroker getInstance() {
        return INSTANCE;
    }

    public synchronized int partitionCount(String kafkaTopic) {
        return partitionCounts.computeIfAbsent(kafkaTopic, t -> defaultPartitionCount);
    }

    public synchronized Cluster cluster(String kafkaTopic) {
        List<PartitionInfo> partitions = new ArrayList<>();
        for (int p = 0; p < partitionCount(kafkaTopic); p++) {
            partitions.add(new PartitionInfo(kafkaTopic, p, NODE, new Node[]{NODE}, new Node[]{NODE}));
        }
        return new Cluster("zcl-local", Collections.singletonList(NODE), partitions, Collections.emptySet(), Collections.emptySet());
    }

    /** Notes the queue server address (zq.server.domain, null for the production default) a topic was looked up on. */
    public synchronized void recordLookup(String kafkaTopic, String serverDomain) {
        lookupServers.put(kafkaTopic, serverDomain);
    }

    public synchronized String getLookupServer(String kafkaTopic) {
        return lookupServers.get(kafkaTopic);
    }

    /** Test hook: the next {@code count} sends fail with {@code error} instead of being stored. */
    public synchronized void failNextSends(int count, Exception error) {
        for (int i = 0; i < count; i++) {
            injectedFailures.add(error);
        }
    }

    /**
     * Picks the partition (the record's own, else the partitioner's) and appends the record to that
     * partition's log. Returns the metadata of the stored record; throws what an injected failure or
     * a bad partition gives.
     */
    public synchronized RecordMetadata append(ProducerRecord<?, ?> record, Partitioner partitioner) throws Exception {
        Exception injected = injectedFailures.poll();
        if (injected != null) {
            throw injected;
        }
        String topic = record.topic();
        Object key = record.key();
        Object value = record.value();
        byte[] keyBytes = key instanceof byte[] ? (byte[]) key : null;
        byte[] valueBytes = value instanceof byte[] ? (byte[]) value : null;
        int count = partitionCount(topic);
        int partition = record.partition() != null ? record.partition() : partitioner.partition(topic, key, keyBytes, value, valueBytes, cluster(topic));
        if (partition < 0 || partition >= count) {
            throw new IllegalArgumentException("Invalid partition " + partition + " for topic " + topic + " with " + count + " partitions");
        }
        List<ConsumerRecord<Object, Object>> log = log(topic).get(partition);
        long offset = log.size();
        long timestamp = record.timestamp() != null ? record.timestamp() : System.currentTimeMillis();
        log.add(new ConsumerRecord<>(topic, partition, offset, key, value));
        notifyAll();
        return new RecordMetadata(new TopicPartition(topic, partition), offset, 0, timestamp, keyBytes != null ? keyBytes.length : -1, valueBytes != null ? valueBytes.length : -1);
    }

    private List<List<ConsumerRecord<Object, Object>>> log(String topic) {
        return logs.computeIfAbsent(topic, t -> {
            List<List<ConsumerRecord<Object, Object>>> partitions = new ArrayList<>();
            for (int p = 0; p < partitionCount(t); p++) {
                partitions.add(new ArrayList<>());
            }
            return partitions;
        });
    }

    @SuppressWarnings("unchecked")
    public synchronized <K, V> List<ConsumerRecord<K, V>> fetch(String topic, int partition, long fromOffset, int max) {
        List<ConsumerRecord<Object, Object>> log = log(topic).get(partition);
        List<ConsumerRecord<K, V>> records = new ArrayList<>();
        for (long o = fromOffset; o < log.size() && records.size() < max; o++) {
            records.add((ConsumerRecord<K, V>) (ConsumerRecord<?, ?>) log.get((int) o));
        }
        return records;
    }

    /** Waits up to {@code millis} for a new record, a commit, a group change or a wakeup. */
    public synchronized void await(long millis) throws InterruptedException {
        wait(Math.max(1, millis));
    }

    public synchronized void wakeup() {
        notifyAll();
    }

    private Group group(String groupId, String topic) {
        return groups.computeIfAbsent(groupId + "\u0000" + topic, k -> new Group());
    }

    public synchronized void join(String groupId, String topic, Object member) {
        Group group = group(groupId, topic);
        if (!group.members.contains(member)) {
            group.members.add(member);
            group.generation++;
            notifyAll();
        }
    }

    public synchronized void leave(String groupId, String topic, Object member) {
        Group group = group(groupId, topic);
        if (group.members.remove(member)) {
            group.generation++;
            notifyAll();
        }
    }

    public synchronized int generation(String groupId, String topic) {
        return group(groupId, topic).generation;
    }

    public synchronized int memberCount(String groupId, String topic) {
        return group(groupId, topic).members.size();
    }

    /** Partitions of the topic owned by {@code member}: the members split them round-robin in join order. */
    public synchronized List<Integer> assignment(String groupId, String topic, Object member) {
        Group group = group(groupId, topic);
        int index = group.members.indexOf(member);
        List<Integer> partitions = new ArrayList<>();
        for (int p = 0; index >= 0 && p < partitionCount(topic); p++) {
            if (p % group.members.size() == index) {
                partitions.add(p);
            }
        }
        return partitions;
    }

    public synchronized Long committed(String groupId, String topic, int partition) {
        return group(groupId, topic).committed.get(partition);
    }

    public synchronized void commit(String groupId, String topic, int partition, long offset) {
        group(groupId, topic).committed.put(partition, offset);
    }

    public synchronized Map<TopicPartition, Long> committedOffsets(String groupId, String topic) {
        Map<TopicPartition, Long> offsets = new TreeMap<>((a, b) -> Integer.compare(a.partition(), b.partition()));
        group(groupId, topic).committed.forEach((p, o) -> offsets.put(new TopicPartition(topic, p), o));
        return offsets;
    }

    public synchronized Map<TopicPartition, Long> logEndOffsets(String topic) {
        Map<TopicPartition, Long> offsets = new TreeMap<>((a, b) -> Integer.compare(a.partition(), b.partition()));
        List<List<ConsumerRecord<Object, Object>>> partitions = log(topic);
        for (int p = 0; p < partitions.size(); p++) {
            offsets.put(new TopicPartition(topic, p), (long) partitions.get(p).size());
        }
        return offsets;
    }

    /** Drops every topic, group and injected failure (for tests). */
    public synchronized void reset() {
        partitionCounts.clear();
        logs.clear();
        groups.clear();
        injectedFailures.clear();
        lookupServers.clear();
        notifyAll();
    }
}
