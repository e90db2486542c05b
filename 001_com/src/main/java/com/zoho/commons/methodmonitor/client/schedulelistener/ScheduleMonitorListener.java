/*
 * Connects scheduled job runs to method monitoring. When either method or query tracking is on, a
 * job's start loads the per-thread trackers and records the job on the thread.
 */
package com.zoho.commons.methodmonitor.client.schedulelistener;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodMonitor;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

public class ScheduleMonitorListener implements ScheduleListener {

	@Override
	public void start(ScheduleJob scheduleJob) {
		if(MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isQueryTrackingEnabled()) {
			MMThreadLocal.loadTrackerInstances();
			MMThreadLocal.setProperties(scheduleJob);
		}
	}

	@Override
	public void complete(ScheduleJob scheduleJob) {
		// Method tracking takes precedence: the query tracker closes the schedule only when method
		// tracking is off. The zuId is always null here.
		if(MethodMonitorConfigurationUtil.isMethodTrackingEnabled()) {
			MethodMonitor.getInstance().endOfSchedule(scheduleJob, null);
		}
		else if(MethodMonitorConfigurationUtil.isQueryTrackingEnabled()) {
			QueryMonitor.getInstance().endOfSchedule(scheduleJob, null);
		}
	}
}
