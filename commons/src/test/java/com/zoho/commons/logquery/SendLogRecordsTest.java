/*
 * Checks that log records put into a project reach a local log server, either as a file upload or
 * through a queue topic. setUp starts the server from the test queue properties and makes it
 * consume two queues. It registers a service info supplier whose topic is "lqlogs", then creates
 * the "events" log type and a project that uploads by file by default and has "events" associated.
 * The server, project and appId are static and shared by every test, so stored records pile up
 * across tests. awaitEvent polls the server because queued records arrive asynchronously, unlike
 * file uploads.
 */
package com.zoho.commons.logquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.logquery.data.LQList;
import com.zoho.commons.logquery.data.LQMap;
import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.exception.LQUploadException;
import com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory;
import com.zoho.commons.logquery.internal.LQConstants.ProjectUploadType;
import com.zoho.commons.logquery.internal.sender.LogSenderAsFile;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.logs.server.LogServer;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sending log records as a file upload and through the queue. */
public class SendLogRecordsTest {

    /**
     * The current time makes project names unique per run, and tearDown drops every project that
     * starts with this prefix.
     */
    private static final String PREFIX = "lq4-" + System.currentTimeMillis() + "-";
    private static LogServer server;
    private static LQProject project;
    private static LogType events;
    private static String appId;

    @BeforeClass
    public static void setUp() throws Exception {
        String queueProps;
        // The resource must be on the test classpath: getResourceAsStream returns null when it is
        // missing, and readAllBytes then fails with a NullPointerException.
        try (java.io.InputStream in = SendLogRecordsTest.class.getResourceAsStream("/logquery/zcl-queue.properties")) {
            queueProps = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server = LQTestSupport.start(queueProps);
        // Both queues the tests publish to must be consumed, or queued records never reach
        // getRecords and awaitEvent times out.
        server.consumeQueue("zlogs_lqlogs");
        server.consumeQueue("zlogs_lqlogs2");
        // The topic given here, "lqlogs", is expected to arrive on the server's "zlogs_lqlogs"
        // queue, as the queue assertions below check.
        ServiceInfoHolder.registerSupplier(new ServiceInfoSupplier() {
            @Override
            public String getIdForStratusBucketName() {
                return "lq";
            }

            @Override
            public String getDataspaceName() {
                return "lq";
            }

            @Override
            public String getZQTopicForProducingZLQueryLog() {
                return "lqlogs";
            }
        });
        LQAccessAPI.getLogTypeManager().getLogTypeCreator().withName("events").withType(LogTypeCategory.COMMON).create();
        events = LQAccessAPI.getLogTypeManager().getLogType("events");
        String name = PREFIX + "shop";
        // The FILE default means a put without an upload type goes as a file upload, which is why
        // the first records are stored with source "upload".
        LQAccessAPI.getProjectManager().getProjectCreator().withName(name).withDefaultUploadType(ProjectUploadType.FILE).create();
        project = LQAccessAPI.getProjectManager().getProject(name);
        // A project only accepts log types associated with it; the last test shows that an
        // unassociated type is refused.
        project.getLogTypeAssociationManager().withLogType(events).withStorageRetentionDays(30).withSearchableDays(7).associate();
        appId = LQTestSupport.appId(name);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        LQTestSupport.dropProjects(PREFIX);
    }

    @Test
    public void sendAsFileAndThroughTheQueue() throws Exception {
        LQMap buyer = LQMap.instance();
        buyer.setString("id", "u7");
        LogRecord first = project.getLogRecordBuilder().setString("event", "order").setLong("amount", 1250L)
                .setBoolean("paid", true).setMap("buyer", buyer)
                .setList("items", LQList.instance().setString("pen").setString("ink")).build();
        // Records from other tests stay on the shared server, so the new records are indexed from
        // this count and not from zero.
        int before = server.getRecords(appId).size();
        project.put(events, first);
        List<LogRecord> two = Arrays.asList(LogRecord.builder().setString("event", "view").build(),
                LogRecord.builder().setString("event", "cart").build());
        // One single put and one put of two records add three in order. The order record sits at
        // index before, "view" at before+1 and "cart" at before+2.
        project.put(events, two);
        List<LogServer.StoredRecord> stored = server.getRecords(appId);
        assertEquals(before + 3, stored.size());
        JSONObject order = stored.get(before).json;
        assertEquals("upload", stored.get(before).source);
        assertEquals(1250L, order.getLong("amount"));
        assertEquals("u7", order.getJSONObject("buyer").getString("id"));
        assertEquals("ink", order.getJSONArray("items").getString(1));
        assertEquals("cart", stored.get(before + 2).json.getString("event"));

        // An explicit ZQUEUE overrides the project's FILE default. Delivery then goes through the
        // consumed queue, so the record is awaited and not read right away.
        project.put(events, LogRecord.builder().setString("event", "queued").build(), ProjectUploadType.ZQUEUE);
        assertEquals("zlogs_lqlogs", awaitEvent("queued").source);
    }

    @Test
    public void eachFileUploadCarriesItsOwnRecords() throws Exception {
        // Two senders are built before the first entity is written out. Its body must still hold
        // "first-file", so building a second sender must not replace the first one's content.
        HttpEntity first = new LogSenderAsFile(appId, "events", List.of(LogRecord.builder().setString("event", "first-file").build())).getEntity();
        new LogSenderAsFile(appId, "events", List.of(LogRecord.builder().setString("event", "second-file").build())).getEntity();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        first.writeTo(body);
        assertTrue(body.toString(StandardCharsets.UTF_8).contains("\"first-file\""));
    }

    @Test
    public void recordsGoToTheTopicGivenAndOnlyForAssociatedLogTypes() throws Exception {
        project.put(events, LogRecord.builder().setString("event", "first-topic").build(), ProjectUploadType.ZQUEUE);
        // Naming the topic "lqlogs2" directly sends the record to the second consumed queue,
        // "zlogs_lqlogs2".
        project.put(events, LogRecord.builder().setString("event", "second-topic").build(), "lqlogs2");
        assertEquals("zlogs_lqlogs", awaitEvent("first-topic").source);
        assertEquals("zlogs_lqlogs2", awaitEvent("second-topic").source);

        // "audit" is created but never associated with the project, so the put must throw
        // LQUploadException and the test fails if it returns.
        LQAccessAPI.getLogTypeManager().getLogTypeCreator().withName("audit").withType(LogTypeCategory.COMMON).create();
        try {
            project.put(LQAccessAPI.getLogTypeManager().getLogType("audit"), LogRecord.builder().setString("event", "x").build());
            fail("a log type not associated to the project must be refused");
        } catch (LQUploadException expected) {
        }
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, and returns the first stored
     * record whose "event" matches. Every stored record needs an "event" key, or getString throws
     * JSONException. On timeout, the error lists the server's rejected records.
     */
    private static LogServer.StoredRecord awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (LogServer.StoredRecord r : server.getRecords(appId)) {
                if (r.json.getString("event").equals(event)) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no record " + event + " arrived; rejected: " + server.getRejected());
    }
}
