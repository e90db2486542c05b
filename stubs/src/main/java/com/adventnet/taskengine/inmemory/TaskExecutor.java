/*
 * Stand-in for the host task engine's in-memory executors: named fixed thread pools with a bounded
 * queue and a rejection handler.
 */
package com.adventnet.taskengine.inmemory;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    private static final Map<String, ThreadPoolExecutor> EXECUTORS = new ConcurrentHashMap<>();

    public static ExecutorService newFixedExecutor(String name, int threadCount, int queueSize, RejectedExecutionHandler handler) throws Exception {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueSize), r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        if (handler != null) {
            executor.setRejectedExecutionHandler(handler);
        }
        if (EXECUTORS.putIfAbsent(name, executor) != null) {
            executor.shutdown();
            throw new Exception("Executor already exists : " + name);
        }
        return executor;
    }

    public static ExecutorService getExecutor(String name) throws Exception {
        ThreadPoolExecutor executor = EXECUTORS.get(name);
        if (executor == null) {
            throw new Exception("No such executor : " + name);
        }
        return executor;
    }
}
