/*
 * Starts a local HTTP receiver, points the host's Prism domain at it, and sends one monitored
 * /app/orders request with the prism consumer and context cookies. The receiver queues the path
 * and body of the POST it gets. The test then checks that the path carries the service and the
 * payload carries the run id, pod id and one duplicate-query insight.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** With the _mm_consumer=prism cookie the request's query insights are POSTed to the Prism receiver. */
public class PrismPushTest {

    @Test
    public void insightsPostedToReceiver() throws Exception {
        // Capacity 1: a second POST would make add throw inside the receiver's handler thread.
        BlockingQueue<String[]> received = new ArrayBlockingQueue<>(1);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(new String[] {exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A response length of -1 sends 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try (MMHost host = MMHost.start(Map.of("com.methodmonitor.track.query", "true",
                "prism.internal.domain", "http://127.0.0.1:" + receiver.getAddress().getPort()), MMHost.MM_PROPERTIES, "")) {
            host.awaitConsumer("methodMonitor");
            // The context "77:orders-svc:run-1" supplies three values the assertions check: pod id
            // 77, service orders-svc in the POST path, and request id run-1.
            assertEquals(200, host.get("/app/orders", "_mm_enable=true; _mm_consumer=prism; _mm_context=77:orders-svc:run-1").statusCode());

            // poll returns null after 15 seconds without a POST, and post[0] then throws
            // NullPointerException.
            String[] post = received.poll(15, TimeUnit.SECONDS);
            assertEquals("/api/v1/services/orders-svc/testruns/v2/insights/receive", post[0]);
            JSONObject payload = new JSONObject(post[1]);
            assertEquals("run-1", payload.getString("requestId"));
            assertEquals(77, payload.getLong("pePodId"));
            assertTrue(payload.getBoolean("hasBlockingInsights"));
            // The one duplicate group matches the two identical "SELECT count(*) ... WHERE id = 7"
            // queries that /app/orders runs.
            assertEquals(1, payload.getJSONObject("insightData").getJSONArray("duplicateQueries").length());
        } finally {
            // The receiver is stopped in finally, even when the host fails to start.
            receiver.stop(0);
        }
    }
}
