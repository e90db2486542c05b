/*
 * Uses inmemory-queue.properties, starts the service and waits for the "work" executor, which
 * appears only after consumers start. It then blocks RecordingProcessor on a latch so the single
 * worker stays busy. The first message runs, the second fills the one-slot queue and the third is
 * rejected, which RecordingRejectionHandler records under "work". Once the latch opens, both
 * accepted messages must run on work-1 inside a 42-second transaction.
 */
package com.zoho.commons.queue;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.commons.service.ZCLStartup;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;

/** An IN_MEMORY_QUEUE topic reaches its Processor on the topic's pool, in the bean the txn timeout names. */
public class InMemoryQueueTest {

    @BeforeClass
    public static void home() throws Exception {
        QueueTestHome.create("inmemory-queue.properties", "configuration.properties");
    }

    @Test
    public void messagesRunOnTopicPoolInTransactionAndFullQueueIsRejected() throws Exception {
        ZCLStartup startup = QueueTestHome.startup();
        QueueTestHome.await(() -> {
            try {
                // getExecutor throws before the executor exists, and that counts as not ready yet.
                return TaskExecutor.getExecutor("work") != null;
            } catch (Exception notYet) {
                return false;
            }
        });
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getExecutor("work");
        Producer<Object, Object> producer = Producer.getInstance("work");

        // Set before the first send, so the worker blocks inside process with "a".
        RecordingProcessor.gate = new CountDownLatch(1);
        producer.send("a", "1");
        // Waiting until "a" is running ensures it has left the queue. Only then does "b" fill the
        // one slot and "c" find it full.
        QueueTestHome.await(() -> pool.getActiveCount() == 1);
        producer.send(7, "b", "2");           // queued (queue size 1); the partition is ignored
        producer.send("c", "3");              // queue full
        assertEquals(Arrays.asList("work"), RecordingRejectionHandler.REJECTED);
        RecordingProcessor.gate.countDown();
        QueueTestHome.await(() -> RecordingProcessor.PROCESSED.size() == 2);
        assertEquals(Arrays.asList("a=1 on work-1 tx 42s", "b=2 on work-1 tx 42s"), RecordingProcessor.PROCESSED);
        startup.stop();
        startup.destroy();
    }
}
