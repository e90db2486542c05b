/*
 * Starts a webapp host with RecordingListener as the default request listener and sends three GET
 * requests. It then reads the listener's static RECORDS list by reflection through host.webapp,
 * the loader that holds the class. Only /app/orders may leave a record. That record's fields are
 * then checked against what OrderDao.run does during the request.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The listeners named in requestListenerService.defaultListeners get pre- and post-processing
 * of each tracked request, with status, times and metrics from the host instrumentation; static
 * resources and /ping are not tracked.
 */
public class RequestListenerTest {

    @Test
    public void listenerGetsStatusTimesAndMetrics() throws Exception {
        try (MMHost host = MMHost.start(Map.of(), MMHost.MM_PROPERTIES,
                "requestListenerService.defaultListeners=com.zoho.commons.methodmonitor.webapp.RecordingListener\n")) {
            assertEquals(200, host.get("/app/orders", null).statusCode());
            host.get("/app/logo.png", null);
            host.get("/ping", null);

            List<?> records = (List<?>) host.webapp.loadClass("com.zoho.commons.methodmonitor.webapp.RecordingListener").getField("RECORDS").get(null);
            assertEquals(1, records.size());
            JSONObject record = new JSONObject((String) records.get(0));
            assertEquals("/app/orders", record.getString("uri"));
            assertEquals(200, record.getInt("status"));
            // The 500 ms floor comes from the Thread.sleep(500) at the end of OrderDao.run, which
            // the request waits through.
            assertTrue(record.getLong("elapsed") >= 500);
            assertTrue(record.getLong("responseTime") >= 500);
            assertTrue(record.getString("logId").startsWith("log-"));
            assertTrue(record.getLong("memory") > 0);
            assertTrue(record.has("hostIp") && record.has("cpuTime"));
            // OrderDao.run issues six statements: CREATE, INSERT, SELECT, two count queries and
            // DELETE. So six calls appear in every counter.
            assertEquals(6, record.getInt("sqlCalls"));
            assertEquals(6, record.getInt("totalCalls"));
            assertEquals(6, record.getInt("remoteCalls"));
        }
    }
}
