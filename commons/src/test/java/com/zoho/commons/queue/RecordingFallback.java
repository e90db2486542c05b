/*
 * Appends "topic key value" for each message handed to the fallback, for example "counts n 6".
 * Null keys print as "null". The list is static and copy-on-write so producer threads can add
 * while a test reads.
 */
package com.zoho.commons.queue;

import com.zoho.commons.queue.producer.PQFallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fallback configured in the test zcl-queue.properties: records each message that could not be produced. */
public class RecordingFallback implements PQFallback<Object, Object> {

    static final List<String> FALLBACK = new CopyOnWriteArrayList<>();

    @Override
    public void handleFallback(String topic, Object key, Object value) {
        FALLBACK.add(topic + " " + key + " " + value);
    }
}
