/*
 * Runs DemoService.work once through Scheduler.runJob as job 42 under this class's name. That pair
 * is what ScheduleMonitorTest finds in the metadata file name, and the test calls this class by
 * name through host.call.
 */
package com.zoho.commons.methodmonitor.webapp;

import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.Scheduler;

import java.util.concurrent.Callable;

/** A scheduled job of the application, run by the host scheduler (whose listeners include ScheduleMonitorListener). */
public class NightlyJob implements Callable<Object> {

    @Override
    public Object call() throws Exception {
        Scheduler.runJob(new ScheduleJob(NightlyJob.class.getName(), 42L), () -> new DemoService().work());
        return null;
    }
}
