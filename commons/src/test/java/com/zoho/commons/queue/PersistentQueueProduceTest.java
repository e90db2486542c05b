/*
 * Creates the home on produce-queue.properties and starts the service once per class; the shown
 * code never stops it, so all tests share one running service and LocalBroker. @Before clears the
 * fallback and partitioner lists so each test sees only its own sends. The tests cover a
 * synchronous protobuf send routed by RecordingPartitioner, an asynchronous Long send, and retries
 * after injected broker failures. They also cover routing to RecordingFallback when retries run
 * out or the topic goes straight to fallback, and a permission error reaching the synchronous
 * caller.
 */
package com.zoho.commons.queue;

import com.zoho.commons.protobuf.StringValue;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.queue.agent.LocalBroker;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.TimeoutException;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.TopicAuthorizationException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** ZQUEUE topics produced through the in-process broker (serializers, partitioner, sync/async, retries, fallback). */
public class PersistentQueueProduceTest {

    private static final LocalBroker BROKER = LocalBroker.getInstance();

    @BeforeClass
    public static void home() throws Exception {
        QueueTestHome.create("produce-queue.properties", "configuration.properties");
        QueueTestHome.startup();
    }

    @Before
    public void clear() {
        RecordingFallback.FALLBACK.clear();
        RecordingPartitioner.CALLS.clear();
    }

    @Test
    public void syncProtobufThroughPartitionerAndAsyncLong() throws Exception {
        Producer.<String, StringValue>getInstance("orders").send("k1", StringValue.of("hello"));
        assertEquals(1, RecordingPartitioner.CALLS.size());
        // A call such as "svc_orders 1/3 leader localhost" splits on space and slash into
        // svc_orders, 1, 3, leader, localhost. So call[1] is the chosen partition and call[2] the
        // partition count.
        String[] call = RecordingPartitioner.CALLS.get(0).split("[ /]");
        assertEquals(Arrays.asList("svc_orders", "3", "leader", "localhost"), Arrays.asList(call[0], call[2], call[3], call[4]));
        // Fetches up to 10 records from offset 0 of that partition and expects this send to be the
        // first.
        List<ConsumerRecord<byte[], byte[]>> stored = BROKER.fetch("svc_orders", Integer.parseInt(call[1]), 0, 10);
        assertEquals("k1", new String((byte[]) stored.get(0).key()));
        assertEquals(StringValue.of("hello"), StringValue.parseFrom((byte[]) stored.get(0).value()));

        Producer.<String, Long>getInstance("counts").send("n", 5L);   // async: stored, callback on the producer thread
        // The log ends of all svc_counts partitions summing to 1 means the single async record has
        // been stored.
        QueueTestHome.await(() -> BROKER.logEndOffsets("svc_counts").values().stream().mapToLong(Long::longValue).sum() == 1);
        // Only the partition with log end 1 holds the record. Its eight value bytes read back
        // through ByteBuffer.getLong give 5.
        long stored5 = BROKER.logEndOffsets("svc_counts").entrySet().stream().filter(e -> e.getValue() == 1)
                .mapToLong(e -> ByteBuffer.wrap((byte[]) BROKER.fetch("svc_counts", e.getKey().partition(), 0, 1).get(0).value()).getLong()).sum();
        assertEquals(5L, stored5);
    }

    @Test
    public void failedSendsAreRetriedThenGoToFallback() throws Exception {
        Producer<String, StringValue> orders = Producer.getInstance("orders");
        BROKER.failNextSends(2, new TimeoutException("injected"));
        orders.send("k2", StringValue.of("retried"));            // attempts 0 and 1 fail, attempt 2 stored
        // Three attempts but one partitioner call, so the partition is chosen once per send and
        // not per retry.
        assertEquals(1, RecordingPartitioner.CALLS.size());
        assertEquals(0, RecordingFallback.FALLBACK.size());

        // Three injected failures exhaust the attempts, where two did not. So k3, and the keyless
        // send after it, both end in fallback.
        BROKER.failNextSends(3, new TimeoutException("injected"));
        orders.send("k3", StringValue.of("lost"));
        BROKER.failNextSends(3, new TimeoutException("injected"));
        orders.send(StringValue.of("keyless"));
        Producer.<String, String>getInstance("audit").send("direct");      // direct-fallback topic
        BROKER.failNextSends(3, new IllegalStateException("injected"));
        // Here the failures are IllegalStateException instead of a timeout, and this send still
        // reaches fallback after its retries.
        Producer.<String, Long>getInstance("counts").send("n", 6L);        // async: retried on the producer thread
        QueueTestHome.await(() -> RecordingFallback.FALLBACK.size() == 4);
        // Protobuf values arrive in their text form with a trailing newline. A missing key prints
        // as "null", and topics appear without the "svc_" prefix.
        assertEquals(Arrays.asList("orders k3 value: \"lost\"\n", "orders null value: \"keyless\"\n", "audit null direct", "counts n 6"),
                RecordingFallback.FALLBACK);
        // The direct-fallback topic never reaches the broker, so its log ends stay 0.
        assertEquals(0, BROKER.logEndOffsets("svc_audit").values().stream().mapToLong(Long::longValue).sum());
    }

    @Test
    public void permissionErrorReachesSyncSender() throws Exception {
        // A single authorization failure is enough. It surfaces to the sender as
        // PERMISSION_ERROR_IN_ZQUEUE and goes neither to retry success nor to fallback.
        BROKER.failNextSends(1, new TopicAuthorizationException("injected"));
        try {
            Producer.<String, StringValue>getInstance("orders").send("k4", StringValue.of("denied"));
            fail();
        } catch (ZCLQueueRuntimeException e) {
            assertEquals(ZCLQueueRuntimeException.QueueErrorCode.PERMISSION_ERROR_IN_ZQUEUE, e.getErrorCode());
        }
        assertEquals(0, RecordingFallback.FALLBACK.size());
    }
}
