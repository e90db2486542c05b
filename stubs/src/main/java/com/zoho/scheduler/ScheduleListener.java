/*
 * Stand-in for the host scheduler's listener (com.zoho.scheduler.ScheduleListener): called on the
 * job's thread before and after the job runs.
 */
package com.zoho.scheduler;

public interface ScheduleListener {
    void start(ScheduleJob job);

    void complete(ScheduleJob job);
}
