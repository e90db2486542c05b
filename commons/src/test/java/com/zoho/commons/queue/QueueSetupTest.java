/*
 * Starts ZCLStartup by hand and holds back the startup message. It checks that configured topics
 * have producers, that an unknown topic raises NO_SUCH_TOPIC_CONFIGURED, and which lookup server
 * svc_events uses. Before the notification no consumer has joined group "lifecycle" and the "jobs"
 * executor does not exist. Publishing "startupNotification" brings three members and the executor,
 * and stop() takes the members back to zero before destroy().
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.commons.queue.producer.Producer;
import com.zoho.commons.service.ZCLStartup;
import com.zoho.queue.agent.LocalBroker;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Topics from zcl-queue.properties; consumers start on "startupNotification" and stop with stop(). */
public class QueueSetupTest {

    @BeforeClass
    public static void home() throws Exception {
        QueueTestHome.create("lifecycle-queue.properties", "configuration.properties");
    }

    @Test
    public void consumersStartAfterStartupNotificationAndStopWithService() throws Exception {
        ZCLStartup startup = new ZCLStartup();
        startup.create(null);
        startup.start();
        assertNotNull(Producer.getInstance("jobs"));
        assertNotNull(Producer.getInstance("events"));
        try {
            Producer.getInstance("nosuch");
            fail();
        } catch (ZCLQueueRuntimeException e) {
            assertEquals(ZCLQueueRuntimeException.QueueErrorCode.NO_SUCH_TOPIC_CONFIGURED, e.getErrorCode());
        }
        // outside production the topics are looked up on the test queue server
        assertEquals("https://queue.corp.example/", LocalBroker.getInstance().getLookupServer("svc_events"));
        // Gives any consumer that started too early 300 ms to join, so the zero count that follows
        // means something.
        Thread.sleep(300);
        assertEquals(0, members());
        try {
            TaskExecutor.getExecutor("jobs");
            fail();
        } catch (Exception expected) {
            // the in-memory executor is created when consumers start
        }

        // Publishing this message is the step that starts the consumers, as the checks just before
        // it show.
        Messenger.publish("startupNotification", "started");
        QueueTestHome.await(() -> members() == 3);
        assertNotNull(TaskExecutor.getExecutor("jobs"));

        startup.stop();
        QueueTestHome.await(() -> members() == 0);
        startup.destroy();
    }

    /** Listeners in group "lifecycle" (3 partitions on 1 consumer server: 3 threads). */
    private static int members() {
        return LocalBroker.getInstance().memberCount("lifecycle", "svc_events");
    }
}
