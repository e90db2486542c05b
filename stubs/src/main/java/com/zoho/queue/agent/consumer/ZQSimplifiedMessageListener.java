/*
 * Stand-in for the host queue agent's consumer listener: a poll loop in group groupId on the
 * in-process broker. It polls from the group's committed offsets, hands each record to
 * processRecords in offset order per partition, and commits unless handleCommit() says the
 * subclass commits itself through commitFn().
 */
package com.zoho.queue.agent.consumer;

import com.zoho.queue.agent.LocalBroker;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.error.ZQAgentException;
import com.zoho.queue.kafka.security.util.Error;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ZQSimplifiedMessageListener implements Runnable {

    private final ZQTopic zqTopic;
    private final ZQProperties zqProperties;
    private final ZQConsumerConfig consumerConfig;
    private final long pollTimeout;
    private final LocalBroker broker = LocalBroker.getInstance();
    private final AtomicBoolean running = new AtomicBoolean();
    private final Map<Integer, Long> positions = new HashMap<>();
    private volatile boolean closed;
    private int generation = -1;
    private ConsumerRecord<byte[], byte[]> currentRecord;

    public ZQSimplifiedMessageListener(ZQTopic zqTopic, ZQProperties zqProperties, ZQConsumerConfig consumerConfig, long pollTimeout) throws Exception {
        if (zqTopic == null || consumerConfig == null || consumerConfig.getGroupId() == null) {
            throw new ZQAgentException(Error.INVALID_CONFIGURATION, "Topic and consumer group are required");
        }
        this.zqTopic = zqTopic;
        this.zqProperties = zqProperties;
        this.consumerConfig = consumerConfig;
        this.pollTimeout = pollTimeout;
    }

    public abstract boolean processRecords(ConsumerRecord<byte[], byte[]> consumerRecord);

    protected void handleUncommittedOffsets(Map<TopicPartition, OffsetAndMetadata> unCommittedOffset, Map<TopicPartition, OffsetAndMetadata> lastCommittedOffset, Collection<TopicPartition> partitions) {
    }

    protected boolean handleCommit() {
        return false;
    }

    protected void handleOtherError(Exception exception, Error error) {
    }

    /** Commits the offset after the record being processed, for this group and partition. */
    public void commitFn() throws Exception {
        ConsumerRecord<byte[], byte[]> record = currentRecord;
        if (record != null) {
            broker.commit(consumerConfig.getGroupId(), record.topic(), record.partition(), record.offset() + 1);
        }
    }

    /** Ends the poll loop; the listener then leaves its group. */
    public void close() {
        closed = true;
        broker.wakeup();
    }

    public ZQTopic getZQTopic() {
        return zqTopic;
    }

    public ZQProperties getZQProperties() {
        return zqProperties;
    }

    @Override
    public void run() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        closed = false;
        String groupId = consumerConfig.getGroupId();
        String topic = zqTopic.getKafkaTopicWithoutIndex();
        broker.join(groupId, topic, this);
        try {
            while (!closed) {
                List<ConsumerRecord<byte[], byte[]>> records;
                try {
                    records = poll(groupId, topic);
                    if (records.isEmpty()) {
                        broker.await(pollTimeout);
                        continue;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                for (ConsumerRecord<byte[], byte[]> record : records) {
                    if (closed) {
                        break;
                    }
                    currentRecord = record;
                    positions.put(record.partition(), record.offset() + 1);
                    try {
                        processRecords(record);
                        if (!handleCommit()) {
                            commitFn();
                        }
                    } catch (Exception e) {
                        handleOtherError(e, null);
                    } finally {
                        currentRecord = null;
                    }
                }
            }
        } finally {
            broker.leave(groupId, topic, this);
            generation = -1;
            positions.clear();
            running.set(false);
        }
    }

    private List<ConsumerRecord<byte[], byte[]>> poll(String groupId, String topic) {
        int currentGeneration = broker.generation(groupId, topic);
        if (currentGeneration != generation) {
            reportUncommitted(groupId, topic);
            positions.clear();
            generation = currentGeneration;
        }
        int max = consumerConfig.getMaxPollRecords();
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        for (int partition : broker.assignment(groupId, topic, this)) {
            long from = positions.computeIfAbsent(partition, p -> {
                Long committed = broker.committed(groupId, topic, p);
                return committed != null ? committed : 0L;
            });
            records.addAll(broker.<byte[], byte[]>fetch(topic, partition, from, max - records.size()));
            if (records.size() >= max) {
                break;
            }
        }
        return records;
    }

    private void reportUncommitted(String groupId, String topic) {
        Map<TopicPartition, OffsetAndMetadata> uncommitted = new HashMap<>();
        Map<TopicPartition, OffsetAndMetadata> lastCommitted = new HashMap<>();
        positions.forEach((partition, position) -> {
            Long committed = broker.committed(groupId, topic, partition);
            if (committed == null || committed < position) {
                TopicPartition tp = new TopicPartition(topic, partition);
                uncommitted.put(tp, new OffsetAndMetadata(position));
                if (committed != null) {
                    lastCommitted.put(tp, new OffsetAndMetadata(committed));
                }
            }
        });
        if (!uncommitted.isEmpty()) {
            handleUncommittedOffsets(uncommitted, lastCommitted, uncommitted.keySet());
        }
    }
}
