/*
 * Stand-in for the host queue agent's consumer executor: runs each listener's poll loop on a pool
 * thread of its own.
 */
package com.zoho.queue.agent.consumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ConsumerManager {

    private static int poolSize;
    private static ExecutorService executor;

    /**
     * Called once per configuration file, so it keeps the largest size asked for; the pool itself
     * grows so that every started listener gets a thread.
     */
    public static synchronized void setSimplifiedConsumerExecutorPoolSize(int size) {
        poolSize = Math.max(poolSize, size);
    }

    public static synchronized void startSimplifiedMessageListener(ZQSimplifiedMessageListener listener) {
        if (executor == null) {
            AtomicInteger count = new AtomicInteger();
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "zq-consumer-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        executor.execute(listener);
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
