/*
 * Hooks scheduled jobs into monitoring. start prepares this thread's tracking state when method or
 * query tracking is on. complete closes the job's tracking with a zuId of -1, and uses the method
 * tracker in preference to the query tracker.
 */
package com.zoho.commons.methodmonitor.client.schedulelistener;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodMonitor;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

public class ScheduleMonitorListener implements ScheduleListener{
	public void start(ScheduleJob scheduleJob) {
		if (MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isQueryTrackingEnabled()) {
			MMThreadLocal.loadTrackerInstances();
			MMThreadLocal.setProperties(scheduleJob);
		}
	}
	public void complete(ScheduleJob scheduleJob) {
		if (MethodMonitorConfigurationUtil.isMethodTrackingEnabled()) {
			// MethodMonitor.getInstance() resolves to the inherited MethodTracker.getInstance(),
			// so this reaches whichever tracker createInstance installed, which may be
			// MemoryMonitor.
			MethodMonitor.getInstance().endOfSchedule(scheduleJob, -1);
		}
		else if (MethodMonitorConfigurationUtil.isQueryTrackingEnabled()) {
			QueryMonitor.getInstance().endOfSchedule(scheduleJob, -1);
		}
	}
}
