/*
 * Runs one monitored request in dev mode, then uses the servlet's actions on its files. It lists
 * the file, fetches the method tree, and exports a zip that must hold both the meta and main
 * files. It then empties mmDir, imports the same zip, and checks the main file is written back.
 * Last, it checks the error code of each bad request. The json and assertError helpers are shared
 * with MethodMonitorProductionTest through static imports.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;

/** MethodMonitorServlet at /_mm/internal/* (dev mode): list files, get a tree, export and import bundles, and their errors. */
public class MethodMonitorServletTest {

    @Test
    public void listTreeExportImportAndErrors() throws Exception {
        try (MMHost host = MMHost.start(Map.of("com.methodmonitor.track.method", "true"), MMHost.MM_PROPERTIES, "")) {
            // One monitored request; awaitFile waits for its meta, whose fileName keys every later
            // action.
            host.get("/app/work", "_mm_enable=true");
            String fileName = host.awaitFile("MM_META_work_").getString("fileName");

            JSONObject files = json(host.get("/_mm/internal/getMMFiles", null));
            // Only one request was monitored on this fresh host, so the list's first entry must be
            // its file.
            assertEquals(fileName, files.getJSONArray("data").getJSONObject(0).getString("fileName"));
            JSONObject tree = json(host.get("/_mm/internal/getMMTree?key=MM_MAIN_" + fileName, null));
            assertTrue(tree.getJSONObject("data").has("com.adventnet.iam.security.SecurityFilter#doFilter"));

            HttpResponse<byte[]> export = host.get("/_mm/internal/exportBundle?fileNames=" + fileName, null);
            assertEquals("application/zip", export.headers().firstValue("Content-Type").orElse(""));
            // The 1 in the file name matches the one request exported.
            assertEquals("attachment; filename=\"mm-export-1-requests.zip\"", export.headers().firstValue("Content-Disposition").orElse(""));
            Set<String> entries = new HashSet<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.body()))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            assertTrue(entries.toString(), entries.contains("MM_META_" + fileName + ".json") && entries.contains("MM_MAIN_" + fileName + ".json"));

            // mmDir is emptied so that the file checked after the import can only have been
            // written by the import.
            try (Stream<Path> written = Files.list(host.mmDir)) {
                for (Path path : (Iterable<Path>) written::iterator) {
                    Files.delete(path);
                }
            }
            // The exported bytes are sent back unchanged as the import body.
            JSONObject imported = json(host.send(host.request("/_mm/internal/importBundle").header("Content-Type", "application/zip")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(export.body()))));
            assertEquals(fileName, imported.getJSONObject("data").getJSONArray("importedRequests").getString(0));
            assertTrue(Files.exists(host.mmDir.resolve("MM_MAIN_" + fileName + ".json")));

            assertError(host.get("/_mm/internal/getMMTree", null), 400, "MISSING_PARAMETER");
            // A key naming no file gives 404, not 400.
            assertError(host.get("/_mm/internal/getMMTree?key=MM_MAIN_none", null), 404, "TREE_NOT_FOUND");
            assertError(host.get("/_mm/internal/exportBundle", null), 400, "NO_FILES_SELECTED");
            // Six names are over the export limit; with one name accepted above, the limit lies
            // between one and five.
            assertError(host.get("/_mm/internal/exportBundle?fileNames=a,b,c,d,e,f", null), 400, "EXPORT_LIMIT_EXCEEDED");
            assertError(host.send(host.request("/_mm/internal/importBundle").header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofString("x"))), 400, "INVALID_CONTENT_TYPE");
            // deleteAll is not an action the servlet serves, so the status is 404 and the body is
            // not checked.
            assertEquals(404, host.get("/_mm/internal/deleteAll", null).statusCode());
        }
    }

    /**
     * Parses the body before checking the status, so a failed status prints the body. A body that
     * is not JSON throws JSONException before any assertion.
     */
    static JSONObject json(HttpResponse<byte[]> response) {
        JSONObject body = new JSONObject(MMHost.text(response));
        assertEquals(body.toString(), 200, response.statusCode());
        assertTrue(body.getBoolean("success"));
        return body;
    }

    /**
     * The status is checked first; an error response must still have a JSON body with success
     * false and the given errorCode.
     */
    static void assertError(HttpResponse<byte[]> response, int status, String errorCode) {
        assertEquals(status, response.statusCode());
        JSONObject body = new JSONObject(MMHost.text(response));
        assertEquals(false, body.getBoolean("success"));
        assertEquals(errorCode, body.getString("errorCode"));
    }
}
