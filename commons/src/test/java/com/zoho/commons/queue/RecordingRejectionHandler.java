/*
 * Records, for every task a thread pool refuses, the topic this handler was built with, in one
 * list shared by all instances that tests read afterwards.
 */
package com.zoho.commons.queue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/** Rejection handler configured in the test zcl-queue.properties: records the topic of each rejected message. */
public class RecordingRejectionHandler implements RejectedExecutionHandler {

    /**
     * Static and copy-on-write, so pool threads can append while a test thread reads it; nothing
     * shown here ever clears it.
     */
    static final List<String> REJECTED = new CopyOnWriteArrayList<>();

    private final String topic;

    public RecordingRejectionHandler(String topic) {
        this.topic = topic;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        REJECTED.add(topic);
    }
}
