/*
 * Starts the host with method, memory and cache tracking, fires six monitored requests at once
 * right after startup, and waits for one meta file per request. Every meta must name a method
 * file. One meta's tree is then walked: SecurityFilter#doFilter at the root, then
 * DemoServlet#doGet, then DemoService#work. Work's children are indexed by method name to check a
 * repeated call's count and a cache get count. InstrumentFilter and HostBoot are in the exclude
 * list, so they never appear in the tree.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;

/** Each request with the _mm_enable cookie, also the first ones at once, leaves its method call tree, with memory and cache counts, as files. */
public class MethodCallTreeTest {

    @Test
    public void monitoredRequestWritesCallTree() throws Exception {
        try (MMHost host = MMHost.start(Map.of("com.methodmonitor.track.method", "true",
                "com.methodmonitor.track.method.memory", "true", "com.methodmonitor.track.cache", "true"),
                MMHost.MM_PROPERTIES.replace("instrument.include.class.list=\n", ""), "")) {   // a key left out is an empty list
            // the first requests after start, all at once: each keeps its own tree
            List<CompletableFuture<HttpResponse<byte[]>>> requests = new ArrayList<>();
            HttpClient http = HttpClient.newHttpClient();
            // All six requests are sent before any is awaited, so they overlap, and each must
            // still get its own tree.
            for (int i = 0; i < 6; i++) {
                requests.add(http.sendAsync(host.request("/app/work").header("Cookie", "_mm_enable=true").build(), HttpResponse.BodyHandlers.ofByteArray()));
            }
            for (CompletableFuture<HttpResponse<byte[]>> request : requests) {
                // Every overlapping request must return the same body as a request run alone.
                assertEquals("014", MMHost.text(request.get()));
            }

            List<JSONObject> metas = host.awaitFiles("MM_META_work_", 6);
            // One meta per request, each with a methodFileName, shows that no concurrent request
            // lost its tree.
            assertTrue(metas.stream().allMatch(m -> m.has("methodFileName")));
            // Any meta will do, since all six requests are identical and the file order is not
            // fixed.
            JSONObject meta = metas.get(0);
            assertTrue(meta.getBoolean("methodTracking"));
            // These requests carry no X-Zuid header, and the meta records the owner as "-1".
            assertEquals("-1", meta.getJSONObject("source").getString("owner"));
            assertTrue(meta.getDouble("responseTime") > 0);

            // The root key is SecurityFilter#doFilter, not InstrumentFilter, because the
            // properties exclude InstrumentFilter from instrumentation.
            JSONObject filter = host.sibling(meta, "methodFileName").getJSONObject("com.adventnet.iam.security.SecurityFilter#doFilter");
            JSONObject servlet = filter.getJSONArray("childNodes").getJSONObject(0);
            assertEquals("com.zoho.commons.methodmonitor.webapp.DemoServlet#doGet", servlet.getString("methodName"));
            JSONObject work = servlet.getJSONArray("childNodes").getJSONObject(0);
            assertEquals("com.zoho.commons.methodmonitor.webapp.DemoService#work", work.getString("methodName"));
            assertTrue(work.has("memoryUsed"));
            // Children are keyed by method name, so lookups do not depend on child order; repeated
            // calls appear as one node with a count, such as inner with "3".
            Map<String, Object> children = new java.util.HashMap<>();
            work.getJSONArray("childNodes").forEach(c -> children.put(((JSONObject) c).getString("methodName"), c));
            assertEquals("3", ((JSONObject) children.get("com.zoho.commons.methodmonitor.webapp.DemoService#inner")).getString("count"));
            JSONObject get = (JSONObject) children.get("com.zoho.commons.methodmonitor.webapp.DemoCache#getFromCache");
            assertEquals("1", get.getString("cacheGetCount"));
        }
    }
}
