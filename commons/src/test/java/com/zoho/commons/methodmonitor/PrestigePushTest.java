/*
 * Starts the host in prestige output mode with prestige and its debug log on, and connects the
 * demo PrestigeClient before sending one monitored request. It then polls the client until a
 * message arrives. There must be exactly one, of type METHODMONITOR_DATA, and its data must hold a
 * call tree rooted at SecurityFilter#doFilter.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** In dev with output.mode=prestige and prestigeEnabled, the call tree goes to the debug assistant's socket session, also with its debug log on. */
public class PrestigePushTest {

    @Test
    public void callTreeSentToDebugAssistantSession() throws Exception {
        try (MMHost host = MMHost.start(Map.of("com.methodmonitor.track.method", "true", "prestigeEnabled", "true", "prestige.debug", "true"),
                MMHost.MM_PROPERTIES + "output.mode=prestige\n", "")) {
            // The first call runs before the request and its result is ignored; later calls return
            // the messages the client has received so far.
            host.call("com.zoho.commons.methodmonitor.webapp.PrestigeClient");
            assertEquals(200, host.get("/app/work", "_mm_enable=true").statusCode());

            List<?> sent = List.of();
            // Polls up to 150 times, 100 ms apart, about 15 seconds, until the client reports a
            // message.
            for (int i = 0; i < 150 && sent.isEmpty(); i++) {
                Thread.sleep(100);
                sent = (List<?>) host.call("com.zoho.commons.methodmonitor.webapp.PrestigeClient");
            }
            // One monitored request must produce exactly one message.
            assertEquals(1, sent.size());
            JSONObject message = new JSONObject((String) sent.get(0));
            assertEquals("METHODMONITOR_DATA", message.getString("type"));
            // The data field is a JSON string nested inside the message, so it is parsed a second
            // time.
            JSONObject data = new JSONObject(message.getString("data"));
            assertEquals(1, data.getInt("UniqueId"));
            assertEquals(1, data.getJSONObject("api_summary").getInt("calls"));
            assertTrue(data.getJSONObject("MethodMonitor").has("com.adventnet.iam.security.SecurityFilter#doFilter"));
        }
    }
}
