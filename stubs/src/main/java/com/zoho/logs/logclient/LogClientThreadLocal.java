/*
 * Stand-in for the host log client's per-thread request context: request id and custom fields per
 * application.
 */
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LogClientThreadLocal {

    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Map<String, Object>>> CUSTOM_FIELDS = ThreadLocal.withInitial(HashMap::new);

    public static String getRequestID() {
        return REQUEST_ID.get();
    }

    public static void setRequestID(String requestId) {
        REQUEST_ID.set(requestId);
    }

    public static void generateRequestIDForNonInstrumentedRequest() {
        REQUEST_ID.set(UUID.randomUUID().toString());
    }

    public static void addCustomField(String application, String key, Object value) {
        CUSTOM_FIELDS.get().computeIfAbsent(application, a -> new LinkedHashMap<>()).put(key, value);
    }

    /** Custom fields added on this thread for {@code application} (a copy). */
    public static Map<String, Object> getCustomFields(String application) {
        Map<String, Object> fields = CUSTOM_FIELDS.get().get(application);
        return fields != null ? new LinkedHashMap<>(fields) : new LinkedHashMap<>();
    }

    public static void clear() {
        REQUEST_ID.remove();
        CUSTOM_FIELDS.remove();
    }
}
