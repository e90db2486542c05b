/*
 * Base for queue consumers: fixes a thread count when built and leaves starting and shutting down
 * to subclasses.
 */
package com.zoho.commons.queue.consumer;

public abstract class Consumer<K, V> {

    protected final int threadCount;

    protected Consumer(int threadCount){
        this.threadCount = threadCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public abstract void start();

    public abstract void shutdown();
}
