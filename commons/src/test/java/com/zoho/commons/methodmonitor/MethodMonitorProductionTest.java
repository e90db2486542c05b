/*
 * Runs an embedded host in production mode with query tracking on, sends one monitored request as
 * user 5, then polls the file listing until its metadata appears. It checks that user 7 is refused
 * when naming 5 as sharedZuid, that only a query tree exists, and that an imported bundle shows up
 * for its owner.
 */
package com.zoho.commons.methodmonitor;

import static com.zoho.commons.methodmonitor.MethodMonitorServletTest.assertError;
import static com.zoho.commons.methodmonitor.MethodMonitorServletTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Production mode (output to the object store): a query-only request lists no method tree, and a
 * request's owner sees it in getMMFiles even when sharedAccess does not name them (an import from
 * another DC keeps only the importer there), and no one else lists it by naming the owner as sharedZuid.
 */
public class MethodMonitorProductionTest {

    @Test
    public void productionWritesAndOwnerAccess() throws Exception {
        try (MMHost host = MMHost.start(Map.of("production", "true", "com.methodmonitor.track.query", "true", "stratus.service.name", "mm"),
                MMHost.MM_PROPERTIES, "")) {
            // Waits for the methodMonitor consumer before sending the monitored request.
            host.awaitConsumer("methodMonitor");
            assertEquals(200, host.send(host.request("/app/orders").header("Cookie", "_mm_enable=true").header("X-Zuid", "5")).statusCode());

            Map<String, JSONObject> metas = new HashMap<>();
            // Polls up to 150 times at 100 ms, about 15 seconds, and stops as soon as any file is
            // listed.
            for (int i = 0; i < 150 && metas.isEmpty(); i++) {
                Thread.sleep(100);
                json(host.send(host.request("/_mm/internal/getMMFiles").header("X-Zuid", "5"))).getJSONArray("data")
                        .forEach(m -> metas.put(((JSONObject) m).getString("fileName"), (JSONObject) m));
            }
            // Takes an arbitrary listed file; if polling timed out with nothing listed, this
            // throws NoSuchElementException.
            JSONObject meta = metas.values().iterator().next();
            assertEquals(403, host.send(host.request("/_mm/internal/getMMFiles?sharedZuid=5").header("X-Zuid", "7")).statusCode());
            assertEquals(6, meta.getInt("queryCount"));
            assertFalse(meta.toString(), meta.has("methodFileName"));
            // The main tree key is the listed fileName with the MM_MAIN_ prefix, and it is
            // expected to be absent.
            assertError(host.get("/_mm/internal/getMMTree?key=MM_MAIN_" + meta.getString("fileName"), null), 404, "TREE_NOT_FOUND");
            // The query tree is looked up by the queryFileName taken from the metadata, not by a
            // built key.
            assertEquals(4, json(host.get("/_mm/internal/getMMTree?key=" + meta.getString("queryFileName"), null))
                    .getJSONObject("data").getJSONArray("command").length());

            // Builds the bundle in memory as a meta entry and a main entry sharing the eu_run
            // name; the meta records owner 5 from dc eu.
            ByteArrayOutputStream bundle = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
                zip.putNextEntry(new ZipEntry("MM_META_eu_run.json"));
                zip.write(new JSONObject().put("fileName", "eu_run").put("source", new JSONObject().put("owner", "5").put("dc", "eu"))
                        .put("sharedAccess", new JSONArray().put("5")).toString().getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("MM_MAIN_eu_run.json"));
                zip.write("{\"requestUri\":\"/eu/run\"}".getBytes(StandardCharsets.UTF_8));
            }
            // The import is sent by user 9, so the listing that follows checks access for owner 5,
            // who is not the importer.
            json(host.send(host.request("/_mm/internal/importBundle").header("Content-Type", "application/zip").header("X-Zuid", "9")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bundle.toByteArray()))));
            JSONArray ownerFiles = json(host.send(host.request("/_mm/internal/getMMFiles").header("X-Zuid", "5"))).getJSONArray("data");
            // Matches the quoted name so that a longer fileName containing eu_run does not count
            // as a hit.
            assertTrue(ownerFiles.toString(), ownerFiles.toString().contains("\"eu_run\""));
        }
    }
}
