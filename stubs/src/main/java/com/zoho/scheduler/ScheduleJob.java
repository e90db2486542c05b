/*
 * Stand-in for the host scheduler's job (com.zoho.scheduler.ScheduleJob): the job class name and id.
 */
package com.zoho.scheduler;

public class ScheduleJob {
    private final String className;
    private final Long jobID;

    public ScheduleJob(String className, Long jobID) {
        this.className = className;
        this.jobID = jobID;
    }

    public String getClassName() {
        return className;
    }

    public Long getJobID() {
        return jobID;
    }
}
