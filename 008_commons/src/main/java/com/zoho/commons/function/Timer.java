/*
 * Wraps a Guava Stopwatch that is created unstarted and runs only once restart() is called. The
 * time* methods just run or return the given task and never touch the stopwatch. Callers call
 * restart(), do the work, then call stop() and read getTimeMillis() or getReadableTime().
 */
package com.zoho.commons.function;

import com.google.common.base.Stopwatch;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class Timer {
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();

    public <T> void timeRunnable(Runnable task) throws Exception {
        task.run();
    }

    public <T> T timeSupplier(Supplier<T> task) throws Exception {
        return task.get();
    }

    public <T> T timeCallable(Callable<T> task) throws Exception {
        return task.call();
    }

    public <T> Consumer<T> timeConsumer(Consumer<T> task) throws Exception {
        return task;
    }

    public <T, R> Function<T, R> timeFunction(Function<T, R> task) {
        return task;
    }

    public Timer stop() {
        stopwatch.stop();
        return this;
    }

    public String getReadableTime() {
        return stopwatch.toString();
    }

    public long getTimeMillis() {
        return stopwatch.elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     * Restarts the timer instance
     *
     * @return Same Timer instance
     */
    public Timer restart() {
        // Reset comes first because Stopwatch.start() throws on a running stopwatch. Reset also
        // zeroes the elapsed time, so each restart measures from this moment.
        stopwatch.reset();
        stopwatch.start();
        return this;
    }
}
