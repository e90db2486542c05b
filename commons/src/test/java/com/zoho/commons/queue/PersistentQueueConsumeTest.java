/*
 * Starts the service on consume-queue.properties against the in-process LocalBroker and waits
 * until group g1 has three members on svc_events. It then produces three records, one with value
 * "fail", which RecordingProcessor throws on. Once three "zclqueue" log records exist, it checks
 * three things: commits reach each used partition's log end, all three records ran on zq-consumer
 * threads in 30-second transactions, and the log records carry matching ids and exactly one Failed
 * status.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.producer.Producer;
import com.zoho.commons.service.ZCLStartup;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.queue.agent.LocalBroker;
import com.zoho.queue.shaded.org.apache.kafka.common.TopicPartition;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A ZQUEUE topic consumed by its group: processed in the RT bean, committed per record, logged as "zclqueue". */
public class PersistentQueueConsumeTest {

    private static final LocalBroker BROKER = LocalBroker.getInstance();

    @BeforeClass
    public static void home() throws Exception {
        QueueTestHome.create("consume-queue.properties", "configuration.properties");
    }

    @Test
    public void recordsAreProcessedCommittedAndLogged() throws Exception {
        ZCLStartup startup = QueueTestHome.startup();
        QueueTestHome.await(() -> BROKER.memberCount("g1", "svc_events") == 3);
        Producer<String, String> producer = Producer.getInstance("events");
        producer.send("a", "1");
        producer.send("b", "fail");
        producer.send("c", "3");

        QueueTestHome.await(() -> LogAPI.getRecentRecords("zclqueue").size() == 3);
        Map<TopicPartition, Long> logEnds = new HashMap<>(BROKER.logEndOffsets("svc_events"));
        // Partitions that got no record have log end 0 and no committed offset, so they are
        // dropped before comparing. With three records the map holds one to three partitions.
        logEnds.values().removeIf(offset -> offset == 0);
        assertEquals(logEnds, new HashMap<>(BROKER.committedOffsets("g1", "svc_events")));   // failed record committed too
        Set<String> processed = new TreeSet<>();
        // Consumer threads finish in any order, so the keys go into a TreeSet and are compared as
        // a set.
        for (String entry : RecordingProcessor.PROCESSED) {
            assertTrue(entry, entry.matches(".* on zq-consumer-\\d+ tx 30s"));
            // The text before the first space, for example "a=1" from "a=1 on zq-consumer-0 tx
            // 30s".
            processed.add(entry.substring(0, entry.indexOf(' ')));
        }
        assertEquals(new TreeSet<>(Arrays.asList("a=1", "b=fail", "c=3")), processed);

        Set<String> logged = new TreeSet<>();
        for (Map<String, Object> record : LogAPI.getRecentRecords("zclqueue")) {
            assertEquals("svc_events", record.get("_c_zc_kafkatopic"));
            assertEquals(RecordingProcessor.class.getName(), record.get("_c_zc_classname"));
            assertEquals(record.get("request_id"), record.get("zclq_req_id"));
            // One line per log record, built from topic, partition/offset and status. Three
            // distinct lines mean no record was logged twice.
            logged.add(record.get("_c_zc_topic") + " " + record.get("_c_zc_partition") + "/" + record.get("_c_zc_offset") + " " + record.get("_c_zc_status"));
        }
        assertEquals(3, logged.size());
        assertEquals(1, logged.stream().filter(l -> l.endsWith("Failed")).count());

        startup.stop();
        // Waits for the group to empty before destroy.
        QueueTestHome.await(() -> BROKER.memberCount("g1", "svc_events") == 0);
        startup.destroy();
    }
}
