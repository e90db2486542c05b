/*
 * Stand-in for the host log client (LogAPI v2): appends each record, with the thread's request id
 * and "application" custom fields, as one JSON line to ${zl.logs.dir}/<app>.log (default
 * ${java.io.tmpdir}/zl-logs) and keeps the last records in memory for tests.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.json.ZLMap;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LogAPI {

    private static final int KEPT = 1000;
    private static final LinkedList<Map<String, Object>> RECENT = new LinkedList<>();

    public static void log(String application, ZLMap zlMap) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("app", application);
        record.put("time", System.currentTimeMillis());
        if (LogClientThreadLocal.getRequestID() != null) {
            record.put("request_id", LogClientThreadLocal.getRequestID());
        }
        record.putAll(LogClientThreadLocal.getCustomFields("application"));
        record.putAll(zlMap);
        Path dir = Paths.get(System.getProperty("zl.logs.dir", Paths.get(System.getProperty("java.io.tmpdir"), "zl-logs").toString()));
        Files.createDirectories(dir);
        String line = new JSONObject(record).toString() + System.lineSeparator();
        synchronized (RECENT) {
            Files.write(dir.resolve(application + ".log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            RECENT.add(record);
            if (RECENT.size() > KEPT) {
                RECENT.removeFirst();
            }
        }
    }

    /** The last records logged for {@code application}, oldest first. */
    public static List<Map<String, Object>> getRecentRecords(String application) {
        List<Map<String, Object>> records = new ArrayList<>();
        synchronized (RECENT) {
            for (Map<String, Object> record : RECENT) {
                if (application.equals(record.get("app"))) {
                    records.add(record);
                }
            }
        }
        return records;
    }
}
