/*
 * Stand-in for the host scheduler (com.zoho.scheduler): runs a job on its own thread and calls the
 * registered ScheduleListeners on that thread, start before the job and complete after it (also
 * when the job throws).
 */
package com.zoho.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scheduler {
    private static final List<ScheduleListener> LISTENERS = new CopyOnWriteArrayList<>();

    private Scheduler() {
    }

    public static void addListener(ScheduleListener listener) {
        LISTENERS.add(listener);
    }

    /** Runs the job on a new thread named after it and waits for it to end. */
    public static void runJob(ScheduleJob job, Runnable work) throws InterruptedException {
        Thread thread = new Thread(() -> {
            LISTENERS.forEach(listener -> listener.start(job));
            try {
                work.run();
            } finally {
                LISTENERS.forEach(listener -> listener.complete(job));
            }
        }, job.getClassName() + "_" + job.getJobID());
        thread.start();
        thread.join();
    }
}
