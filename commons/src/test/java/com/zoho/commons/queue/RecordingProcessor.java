/*
 * Called by consumers for each message. It waits on the latch if one is set, records key, value,
 * thread name and the current transaction's timeout, then throws for "fail". The lists are static,
 * so entries from every test in the JVM collect in the same PROCESSED list.
 */
package com.zoho.commons.queue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.internal.ThreadTransactionManager.ThreadTransaction;
import com.zoho.commons.queue.consumer.Processor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Processor configured in the test zcl-queue.properties: records each message with its thread and
 * the transaction it runs in; waits on {@link #gate} when set; fails on the value "fail".
 */
public class RecordingProcessor implements Processor<Object, Object> {

    static final List<String> PROCESSED = new CopyOnWriteArrayList<>();
    static volatile CountDownLatch gate;

    @Override
    public void process(Object key, Object value) throws Exception {
        // Reads the volatile gate once into a local, so a reset between the check and await cannot
        // produce a null.
        CountDownLatch g = gate;
        if (g != null) {
            g.await();
        }
        ThreadTransaction tx = (ThreadTransaction) DataAccess.getTransactionManager().getTransaction();
        // Without a transaction the entry ends in "tx none"; otherwise it shows the timeout, for
        // example "tx 42s".
        PROCESSED.add(key + "=" + value + " on " + Thread.currentThread().getName() + " tx " + (tx == null ? "none" : tx.getTimeoutSeconds() + "s"));
        // The entry is added before the throw, so a failing message still appears in PROCESSED, as
        // "b=fail" does in the consume test.
        if ("fail".equals(value)) {
            throw new IllegalStateException("processing failed");
        }
    }
}
